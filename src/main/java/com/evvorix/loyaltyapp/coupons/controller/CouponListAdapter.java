/*
 * Feeds a RecyclerView from one flat list of typed view items: section header, progress row,
 * current and expired coupons, an unclaimed saver book prompt, a login prompt and an empty-list
 * message. Callers build the list in steps: addHeader appends a header and a trailing progress
 * row, addCoupons and addUnclaimedCoupons insert before whatever item is last, and addLoginView
 * and the empty message go to the top. removeProcessViews drops the progress rows when loading
 * ends. getItemViewType reads each item's type code, onCreateViewHolder picks the layout and
 * holder for it, and onBindViewHolder hands the item to that holder. User actions leave through
 * ICouponAdapterDelegate, and a deletion shows in the list only once onCouponDeleted is called
 * with the coupon id.
 */
package com.evvorix.loyaltyapp.coupons.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.coupons.model.CouponModel;
import com.evvorix.loyaltyapp.saverbook.model.SaverBookModel;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CouponListAdapter extends RecyclerView.Adapter<CouponListAdapter.ViewHolder> {

    /**
     * Notify adapter listener that an item was clicked
     */
    public interface ICouponAdapterDelegate{
        void navigateToCouponDetail(@NonNull Parcelable coupon);
        void navigateToSaverBook(@NonNull Parcelable saverBook);
        void navigateToSaverBookOverview();
        void navigateToRegister();
        /**
         * The adapter does not remove the row here; the row goes away only when onCouponDeleted is
         * called with the same id.
         */
        void deleteCoupon(String couponId);
    }


    /**
     * Base of every list entry; each subclass constructor sets mViewType, which getItemViewType
     * returns and onCreateViewHolder switches on.
     */
    protected abstract class ViewItem {
        public int mViewType;
    }
    class HeaderViewItem extends ViewItem {
        public int mTitleResId;

        public HeaderViewItem(int resourceId) {
            super();
            mViewType = VIEW_TYPE_HEADER;
            mTitleResId = resourceId;
        }
    }

    class FeedbackViewItem extends ViewItem {
        public int mFeedbackResId;

        public FeedbackViewItem(int resourceId) {
            super();
            mViewType = VIEW_TYPE_FEEDBACK;
            mFeedbackResId = resourceId;
        }
    }

    class ProgressViewItem extends ViewItem {
        public ProgressViewItem() {
            super();
            mViewType = VIEW_TYPE_PROGRESS;
        }
    }

    class HasUnclaimedViewItem extends ViewItem {
        public HasUnclaimedViewItem() {
            super();
            mViewType = VIEW_TYPE_HAS_UNCLAIMED;
        }
    }

    protected class CouponViewItem extends ViewItem {
        private CouponModel mCoupon;

        CouponViewItem(final CouponModel coupon) {
            super();
            mViewType = VIEW_TYPE_COUPON;
            mCoupon = coupon;
        }

        public CouponModel getCoupon(){
            return mCoupon;
        }
    }

    /**
     * Keeps the coupon of its parent but overrides the type code after super(), so casts to
     * CouponViewItem in onClick and onCouponDeleted work for both coupon kinds.
     */
    protected class CouponExpiredViewItem extends CouponViewItem {

        public CouponExpiredViewItem(final CouponModel coupon) {
            super(coupon);
            mViewType = VIEW_TYPE_COUPON_EXPIRED;
        }
    }

    class LoginViewItem extends ViewItem {
        public LoginViewItem() {
            super();
            mViewType = VIEW_TYPE_LOGIN;
        }
    }

    /**
     * Type codes shared by the view items, getItemViewType and both switch statements; a new row
     * kind needs a code here and a case in each switch.
     */
    protected static final int VIEW_TYPE_HEADER = 0;
    protected static final int VIEW_TYPE_COUPON = 1;
    protected static final int VIEW_TYPE_COUPON_EXPIRED = 2;
    protected static final int VIEW_TYPE_HAS_UNCLAIMED = 3;
    protected static final int VIEW_TYPE_PROGRESS = 4;
    protected static final int VIEW_TYPE_LOGIN = 5;
    protected static final int VIEW_TYPE_FEEDBACK = 6;

    /**
     * Adapter position equals index in this list, so every insertion or removal must be followed
     * by the matching notify call at the same index.
     */
    protected ArrayList<ViewItem> mViewItems;
    /**
     * Claimable saver books from the last addUnclaimedCoupons call, read by ViewHolderUnclaimed
     * whenever it binds.
     */
    private ArrayList<SaverBookModel> mUnclaimedSaverBooks;

    private Context mContext;
    private ICouponAdapterDelegate mDelegate;

    /**
     * The colour fields use 0 to mean not configured, and the bind code skips setting a colour
     * whose value is 0.
     */
    private int mExpirationDefaultColor;
    private int mExpiredCardColor;
    protected int mExpiredTextColor;
    private int mExpiredExpirationDate;
    private Drawable mExpiredSeparatorImage;
    private float mExpiredImageAlpha;
    private int mExpirationWarningColor;
    private int mExpirationDisabledColor;

    public CouponListAdapter(final ICouponAdapterDelegate delegate, final Context context,
                             final int expirationDefaultColor, final int expiredExpirationdate, final int expiredTextColor,
                             final int expirationDisabledColor,
                             final int expiredCardColor, final int expirationWarningColor,
                             final Drawable expiredSeparatorImage, final float expiredImageAlpha){
        mDelegate = delegate;
        mContext = context;

        mViewItems = new ArrayList<>();
        mUnclaimedSaverBooks = new ArrayList<>();

        mExpirationDefaultColor = expirationDefaultColor;
        mExpiredCardColor = expiredCardColor;
        mExpiredExpirationDate = expiredExpirationdate;
        mExpiredSeparatorImage = expiredSeparatorImage;
        mExpiredImageAlpha = expiredImageAlpha;
        mExpiredTextColor = expiredTextColor;
        mExpirationDisabledColor = expirationDisabledColor;
        mExpirationWarningColor = expirationWarningColor;
    }

    /**
     * Expired and current coupons share one layout and holder, so their look differs only through
     * what bindHolder sets; an unknown type code returns null.
     */
    @NonNull
    @Override
    public CouponListAdapter.ViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int viewType) {

        View view;
        switch (viewType) {
            case VIEW_TYPE_HEADER: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item_header, parent, false);
                return new ViewHolderHeader(view);
            }

            case VIEW_TYPE_FEEDBACK: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item_feedback, parent, false);
                return new ViewHolderFeedback(view);
            }

            case VIEW_TYPE_COUPON:
            case VIEW_TYPE_COUPON_EXPIRED: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item_coupon, parent, false);
                return new ViewHolderCoupon(view);
            }

            case VIEW_TYPE_HAS_UNCLAIMED: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item_unclaimed, parent, false);
                return new ViewHolderUnclaimed(view);
            }

            case VIEW_TYPE_PROGRESS: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item_progress, parent, false);
                return new ViewHolderProgress(view);
            }

            case VIEW_TYPE_LOGIN: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_list_item_login, parent, false);
                return new ViewHolderLogin(view);
            }
            default : return null;
        }

    }

    /**
     * Header, coupon and feedback holders need their item to read a resource id or coupon, the
     * unclaimed and login holders read adapter state instead, and a progress row has nothing to
     * bind.
     */
    @Override
    public void onBindViewHolder(final CouponListAdapter.ViewHolder holder, final int position) {
        ViewItem item = mViewItems.get(position);
        switch (item.mViewType){
            case VIEW_TYPE_HEADER:
            case VIEW_TYPE_COUPON:
            case VIEW_TYPE_COUPON_EXPIRED:
            case VIEW_TYPE_FEEDBACK: {
                holder.bindHolder(item);
                break;
            }
            case VIEW_TYPE_HAS_UNCLAIMED:
            case VIEW_TYPE_LOGIN:{
                holder.bindHolder();
                break;
            }
            case VIEW_TYPE_PROGRESS: break;
            default: Log.e("CouponAdapter", "Unknown item type" + item.mViewType);
        }
    }

    @Override
    public int getItemCount() {
        return mViewItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mViewItems.get(position).mViewType;
    }

    /**
     * Clears the stored saver books before filtering, so a second call replaces the earlier set
     * rather than adding to it.
     */
    public void addUnclaimedCoupons(final ArrayList<SaverBookModel> unclaimedSaverBooks){

        mUnclaimedSaverBooks.clear();
        for(SaverBookModel saverbook : unclaimedSaverBooks){
            if(saverbook.isClaimable()){
                mUnclaimedSaverBooks.add(saverbook);
            }
        }

        // With no claimable book, no prompt row is inserted.
        if(mUnclaimedSaverBooks.size()==0){
            return;
        }
        // Inserts before the last item; after addHeader the list is header then progress, so the
        // prompt lands between them at index 1 and the progress row stays last. The list must
        // already hold at least one item, or the index is -1 and ArrayList.add throws.
        final int index = mViewItems.size() - 1;
        mViewItems.add(index, new HasUnclaimedViewItem());
        notifyItemInserted(index);
    }

    /**
     * Each coupon is inserted at size minus one, which keeps the coupons in their given order and
     * keeps the last item, the progress row after addHeader, at the end. Example: with header and
     * progress (size 2) and three coupons, index is 1, the coupons take positions 1 to 3 and
     * progress moves to 4. The list must not be empty, as with addUnclaimedCoupons.
     */
    public void addCoupons(final ArrayList<CouponModel> coupons, String cursor){
        final int index = mViewItems.size() - 1;
        for (CouponModel coupon : coupons) {
            if(coupon.isExpired()){
                mViewItems.add(mViewItems.size() -1, new CouponExpiredViewItem(coupon));
            }else{
                mViewItems.add(mViewItems.size() -1, new CouponViewItem(coupon));
            }
        }

        // A null cursor with no coupons means there is nothing to show, so the no-coupons message
        // goes to position 0, above the header, and the whole list is refreshed.
        if(cursor == null && coupons.size() == 0){
            mViewItems.add(0, new FeedbackViewItem(R.string.la_coupon_list_feedback_no_unique_coupons));
            notifyDataSetChanged();
            // Stores a coupon count of 0 for the menu and sends a local "updateMenu" broadcast so
            // the menu can redraw its counter.
            MenuCountItemHelper.putCount(mContext, MenuCountItemHelper.COUPON,0);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("updateMenu"));
        }else if(coupons.size() != 0){
            notifyItemRangeInserted(index, coupons.size());
            MenuCountItemHelper.putCount(mContext, MenuCountItemHelper.COUPON,coupons.size());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("updateMenu"));
        }
    }

    /**
     * The login prompt always goes to the top, above any header or feedback row.
     */
    public void addLoginView(){
        mViewItems.add(0, new LoginViewItem());
        notifyItemInserted(0);
    }

    /**
     * The progress row placed right after the header is the anchor that addCoupons and
     * addUnclaimedCoupons insert before; both rows are announced as one range of 2 starting at
     * size minus 2.
     */
    public void addHeader(final int titleResId) {
        mViewItems.add(new HeaderViewItem(titleResId));
        mViewItems.add(new ProgressViewItem());
        notifyItemRangeInserted(mViewItems.size() - 2, 2);
    }

    /**
     * Empties both the rows and the stored saver books and refreshes the whole list, so the
     * builder methods can start again from an empty list.
     */
    public void clearlist() {
        mViewItems.clear();
        mUnclaimedSaverBooks.clear();
        notifyDataSetChanged();
    }

    /**
     * Every holder implements both bind forms; onBindViewHolder decides by type code which one it
     * calls, and the unused form is left empty.
     */
    protected abstract class ViewHolder extends RecyclerView.ViewHolder{
        public ViewHolder(View itemView) {
            super(itemView);
        }
        public abstract void bindHolder(ViewItem item);
        public abstract void bindHolder();
    }

    protected class ViewHolderHeader extends ViewHolder {
        public TextView mTitle;

        public ViewHolderHeader(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.la_coupon_list_item_header_title);
        }

        @Override
        public void bindHolder(final ViewItem item) {
            mTitle.setText(((HeaderViewItem)item).mTitleResId);
        }

        @Override
        public void bindHolder(){}

    }

    protected class ViewHolderFeedback extends ViewHolder {
        public TextView mFeedback;

        public ViewHolderFeedback(@NonNull View itemView) {
            super(itemView);
            mFeedback = itemView.findViewById(R.id.la_coupon_list_item_feedback_title);
        }

        @Override
        public void bindHolder(final ViewItem item) {
            mFeedback.setText(((FeedbackViewItem)item).mFeedbackResId);
        }

        @Override
        public void bindHolder(){}

    }

    /**
     * Removes progress rows and notifies each removal at the index it had at that moment, so later
     * rows shift up by one.
     */
    public void removeProcessViews() {
        for (int i = 0; i < mViewItems.size(); i++) {
            if (mViewItems.get(i).mViewType == VIEW_TYPE_PROGRESS) {
                mViewItems.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    protected class ViewHolderProgress extends ViewHolder {
        public ViewHolderProgress(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bindHolder(final ViewItem item) {
        }

        @Override
        public void bindHolder(){}
    }

    protected class ViewHolderCoupon extends ViewHolder implements View.OnClickListener {

        private RoundedImageView mImage;
        private TextView mTitle;
        private TextView mLabel;
        private ViewGroup mExpirationLayout;
        private TextView mExpirationDate;
        private TextView mNewLabel;
        private View mExpirationSeparator;
        private CardView mCardView;
        private Button mRemoveButton;

        public ViewHolderCoupon(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mImage = itemView.findViewById(R.id.la_coupon_list_item_coupon_image);
            mTitle = itemView.findViewById(R.id.la_coupon_list_item_coupon_title);
            mLabel = itemView.findViewById(R.id.la_coupon_list_item_coupon_label);
            mExpirationLayout = itemView.findViewById(R.id.la_coupon_list_item_coupon_expiration_layout);
            mExpirationDate = itemView.findViewById(R.id.la_coupon_list_item_coupon_expiration_date);
            mRemoveButton = itemView.findViewById(R.id.la_coupon_list_item_coupon_remove_button);
            mNewLabel = itemView.findViewById(R.id.la_coupon_list_item_coupon_new_label);
            mCardView = itemView.findViewById(R.id.la_coupon_list_item_coupon_card_view);
            mExpirationSeparator = itemView.findViewById(R.id.la_coupon_list_item_coupon_expiration_layout_separator);
        }

        /**
         * Expired styling is applied only when the coupon reports itself expired; the text,
         * colours and buttons that follow depend on the state string.
         */
        @Override
        public void bindHolder(final ViewItem item) {
            CouponModel coupon = ((CouponViewItem)item).getCoupon();

            // The read flag is used only in the default branch, where it decides whether the new
            // label shows.
            boolean isCouponRead = CouponController.isCouponRead(mContext, coupon.getId());

            mTitle.setText(coupon.getName());

            if(coupon.isExpired()){
                bindExpiredFields(mExpiredCardColor, mExpiredExpirationDate, mExpiredTextColor, mExpiredImageAlpha, mExpiredSeparatorImage);
            }

            String thumb = coupon.getThumb();
            mImage.setImageUrl(thumb, RequestManager.getImageLoader(mContext));

            String state = coupon.getState();
            mExpirationDate.setVisibility(View.VISIBLE);
            // The states "expired", "used" and "deleted" each show a fixed text, the disabled
            // background if configured, and no new label; any other state counts as active.
            switch (state){
                case "expired":
                    mExpirationDate.setText(R.string.la_coupon_list_item_coupon_expired);
                    if(mExpirationDisabledColor != 0) {
                        mExpirationLayout.setBackgroundColor(mExpirationDisabledColor);
                    }
                    // Only an expired coupon of type "unique" offers the remove button, wired to a
                    // listener that carries this coupon's id.
                    if(coupon.getType().equals("unique")){
                        mRemoveButton.setVisibility(View.VISIBLE);
                        mRemoveButton.setOnClickListener(new CouponDeletedClickListener(coupon.getId()));
                    }else{
                        mRemoveButton.setVisibility(View.GONE);
                    }
                    mNewLabel.setVisibility(View.GONE);
                    break;
                case "used":
                    mExpirationDate.setText(R.string.la_coupon_list_item_coupon_used);
                    if(mExpirationDisabledColor != 0) {
                        mExpirationLayout.setBackgroundColor(mExpirationDisabledColor);
                    }
                    mRemoveButton.setVisibility(View.GONE);
                    mNewLabel.setVisibility(View.GONE);
                    break;
                case "deleted":
                    mExpirationDate.setText(R.string.la_coupon_list_item_coupon_deleted);
                    if(mExpirationDisabledColor != 0) {
                        mExpirationLayout.setBackgroundColor(mExpirationDisabledColor);
                    }
                    mRemoveButton.setVisibility(View.GONE);
                    mNewLabel.setVisibility(View.GONE);
                    break;
                // For an active coupon an empty daysLeft selects the plain valid-till text with
                // the default colour; a non-empty one is shown as is with the warning colour.
                default:
                    // A coupon without an end date has no days left to show.
                    String daysLeft = coupon.getExpirationDate() == null ? "" : DateUtils.expirationDateDays(coupon.getExpirationDate(), mContext);
                    mRemoveButton.setVisibility(View.GONE);
                    if (daysLeft.isEmpty()) {
                        if(mExpirationDefaultColor != 0) {
                            mExpirationLayout.setBackgroundColor(mExpirationDefaultColor);
                        }

                        // The language argument is "NL" and the country "nl"; Locale lowercases
                        // the language and uppercases the country, so the date is written with
                        // Dutch month names as used in the Netherlands, day then full month then
                        // year.
                        SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd MMMM yyyy" , new Locale("NL", "nl"));
                        if ( coupon.getExpirationDate() != null ) {
                            mExpirationDate.setText(itemView.getContext().getString(R.string.la_coupon_valid_till, outputDateFormat.format(coupon.getExpirationDate())));
                        } else {
                            // INVISIBLE rather than GONE keeps the text's space in the layout, so
                            // the row height stays the same without a date.
                            mExpirationDate.setVisibility(View.INVISIBLE);
                        }


                    } else  {
                        if(mExpirationWarningColor != 0) {
                            mExpirationLayout.setBackgroundColor(mExpirationWarningColor);
                        }
                        mExpirationDate.setText(daysLeft);
                    }
                    if (isCouponRead) {
                        mNewLabel.setVisibility(View.GONE);
                    } else {
                        mNewLabel.setVisibility(View.VISIBLE);
                    }
            }


        }

        /**
         * Each colour is applied only when non-zero and the separator only when a drawable was
         * given; the image alpha is set unconditionally.
         */
        private void bindExpiredFields(final int cardColor, final int expirationDateColor, final int textColor, final float imageAlpha, final Drawable separatorDrawable){
            if(cardColor != 0) {
                mCardView.setCardBackgroundColor(cardColor);
            }
            if(textColor != 0) {
                mTitle.setTextColor(textColor);
                mLabel.setTextColor(textColor);

            }
            if(expirationDateColor != 0){
                mExpirationDate.setTextColor(expirationDateColor);
            }
            if(separatorDrawable != null) {
                mExpirationSeparator.setBackgroundDrawable(separatorDrawable);
            }
            mImage.setAlpha(imageAlpha);
        }

        /**
         * A coupon row can be tapped while the list is changing, when the holder has no adapter
         * position; the tap is then ignored.
         */
        @Override
        public void onClick(View v) {

            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            // The cast holds because this listener sits only on coupon holders, whose items are
            // CouponViewItem or its expired subclass.
            CouponViewItem viewItem = (CouponViewItem) CouponListAdapter.this.mViewItems.get(index);
            // Taps on coupons that are not available do nothing, so only available coupons open
            // the detail screen.
            if(viewItem.getCoupon().isAvailable()){

                mDelegate.navigateToCouponDetail(viewItem.getCoupon());
            }
        }

        @Override
        public void bindHolder() {

        }

        /**
         * Captures the coupon id at bind time so the remove button reports the coupon the row
         * showed when it was bound.
         */
        protected class CouponDeletedClickListener implements View.OnClickListener {

            private String mCouponId;

            CouponDeletedClickListener(final String couponId) {
                mCouponId = couponId;
            }

            @Override
            public void onClick(View v) {
                mDelegate.deleteCoupon(mCouponId);
            }
        }
    }

    /**
     * Finds the first coupon row, current or expired, whose coupon id equals couponId, removes it
     * and notifies that position; an id with no match leaves the list unchanged.
     */
    public void onCouponDeleted(final String couponId) {
        for (int i = 0; i < mViewItems.size(); i++) {
            final ViewItem viewItem = mViewItems.get(i);
            CouponModel coupon = null;
            // Only the two coupon type codes hold a coupon, so other rows are skipped before the
            // id comparison.
            if (viewItem.mViewType == CouponListAdapter.VIEW_TYPE_COUPON ||
                    viewItem.mViewType == CouponListAdapter.VIEW_TYPE_COUPON_EXPIRED) {
                coupon = ((CouponListAdapter.CouponViewItem) viewItem).mCoupon;
            }
            if (coupon != null &&
                    coupon.getId().equals(couponId)) {
                mViewItems.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Both bind forms end in setting the button listener, which sends the user to registration
     * through the delegate.
     */
    private class ViewHolderLogin extends ViewHolder implements View.OnClickListener{

        private Button mButton;

        public ViewHolderLogin(@NonNull View itemView) {
            super(itemView);
            mButton = itemView.findViewById(R.id.la_coupon_list_item_login_button);
        }

        @Override
        public void bindHolder(final ViewItem item) {
            bindHolder();
        }

        @Override
        public void bindHolder(){
            mButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            mDelegate.navigateToRegister();
        }
    }

    /**
     * Reads the adapter's stored saver books at bind time, so binding after addUnclaimedCoupons
     * shows the current set.
     */
    private class ViewHolderUnclaimed extends ViewHolder{

        private Button mButton;
        private TextView mText;

        public ViewHolderUnclaimed(@NonNull View itemView) {
            super(itemView);
            mText = itemView.findViewById(R.id.la_coupon_list_item_unclaimed_text);
            mButton = itemView.findViewById(R.id.la_coupon_list_item_unclaimed_button);
        }

        @Override
        public void bindHolder(final ViewItem item) {
            bindHolder();
        }

        @Override
        public void bindHolder(){

            // Exactly one book gives a text with its title and a button that opens that book; any
            // other count, zero included, gives the general text and opens the saver book
            // overview.
            if(mUnclaimedSaverBooks.size() == 1) {

                final SaverBookModel saverbook = mUnclaimedSaverBooks.get(0);

                mText.setText(mContext.getString(R.string.la_coupon_list_item_unclaimed_single, saverbook.getTitle()));
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDelegate.navigateToSaverBook(saverbook);
                    }
                });

            }else{

                mText.setText(R.string.la_coupon_list_item_unclaimed_multiple);
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDelegate.navigateToSaverBookOverview();
                    }
                });
            }
        }
    }
}
