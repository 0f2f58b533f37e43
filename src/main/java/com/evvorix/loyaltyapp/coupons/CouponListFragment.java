/*
 * Shows the signed-in user's coupons in a RecyclerView, loaded in two stages: saver books first,
 * then unique coupons. loadData clears the adapter and sets the first stage in mLoadingState.
 * loadMore acts on the current stage, and each controller listener sets the next stage and calls
 * loadMore again, so the stages run strictly one after another. A logged-out user gets a login
 * view instead. CouponAdapterListener turns taps in the list into navigation to saver-book,
 * registration and coupon-detail screens, and into coupon deletion.
 */
package com.evvorix.loyaltyapp.coupons;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.coupons.controller.CouponController;
import com.evvorix.loyaltyapp.coupons.controller.CouponListAdapter;
import com.evvorix.loyaltyapp.coupons.model.CouponModel;
import com.evvorix.loyaltyapp.saverbook.SaverBookActivity;
import com.evvorix.loyaltyapp.saverbook.SaverBookDetailActivity;
import com.evvorix.loyaltyapp.saverbook.controller.SaverBookController;
import com.evvorix.loyaltyapp.saverbook.model.SaverBookModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;

public class CouponListFragment extends BaseFragment {

    @Retention(RetentionPolicy.SOURCE)
    public @interface LoadingState {
    }

    /**
     * Stages that loadMore switches on. LOADING_NONE has no case there, so loadMore does nothing
     * until loadData sets LOADING_SAVER_BOOK.
     */
    protected final static int LOADING_NONE = 0;
    protected final static int LOADING_SAVER_BOOK = 1;
    protected final static int LOADING_UNIQUE = 2;
    protected final static int LOADING_COMPLETED = 4;
    private static final String TAG = "CouponListFragment";

    @Nullable
    protected CouponController mCouponController;
    @Nullable
    protected SaverBookController mSaverBookController;
    @Nullable
    protected CouponListAdapter mAdapter;

    @Nullable
    protected RecyclerView mRecyclerView;
    @Nullable
    protected RecyclerView.LayoutManager mLayoutManager;

    /**
     * Paging cursor for unique coupons. loadData resets it to null so a reload starts from the
     * first page, and GetUniqueCouponsListener stores the id returned with each page.
     */
    protected String mLastCouponId = null;

    @Nullable
    protected ProgressBar mProgressBar;

    @LoadingState
    protected int mLoadingState = LOADING_NONE;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Item colours come from the theme's la_coupon_list attributes. A missing colour falls
        // back to Color.TRANSPARENT and the expired-image alpha falls back to 0.5.
        TypedArray typedArray = getActivity().obtainStyledAttributes(R.styleable.la_coupon_list);
        int couponExpirationDateColor = typedArray.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expiration_default_color, Color.TRANSPARENT);
        int couponExpirationDateWarningColor = typedArray.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expiration_warning_color, Color.TRANSPARENT);
        int couponExpirationDateDisabledColor = typedArray.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expiration_disabled_color, Color.TRANSPARENT);
        int couponExpiredCardColor = typedArray.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expired_card_color, Color.TRANSPARENT);
        int couponExpiredTextColor = typedArray.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expired_text_color, Color.TRANSPARENT);
        int couponExpiredExpirationDateColor = typedArray.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expired_expiration_date_color, Color.TRANSPARENT);
        Drawable couponExpiredExpirationDateLayoutSeparatorColor = typedArray.getDrawable(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expired_expiration_layout_separator_background);
        float couponExpiredExpirationDateTransparancy = typedArray.getFloat(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expired_image_alpha, 0.5f);
        // Recycle only after every attribute has been read, because the TypedArray must not be
        // used once it is recycled.
        typedArray.recycle();

        setHasOptionsMenu(true);
        // Opening the list resets the stored new-coupon count.
        CouponController.resetNewCouponCount(getContext());
        // The adapter is built here, before onCreateView runs, so the RecyclerView can attach it
        // as soon as the view is inflated.
        setAdapter(couponExpirationDateColor, couponExpirationDateWarningColor, couponExpirationDateDisabledColor, couponExpiredCardColor, couponExpiredExpirationDateColor, couponExpiredTextColor, couponExpiredExpirationDateLayoutSeparatorColor, couponExpiredExpirationDateTransparancy);
    }

    protected void setAdapter(int couponExpirationDateColor, int couponExpirationDateWarningColor, int couponExpirationDateDisabledColor, int couponExpiredCardColor, int couponExpiredExpirationDateColor, int couponExpiredTextColor, Drawable couponExpiredExpirationDateLayoutSeparatorColor, float couponExpiredExpirationDateTransparancy) {
        // The adapter constructor takes the colours in a different order from this method's
        // parameters, so an override must match them by meaning, not by position.
        mAdapter = new CouponListAdapter(new CouponAdapterListener(), getActivity(), couponExpirationDateColor, couponExpiredExpirationDateColor, couponExpiredTextColor, couponExpirationDateDisabledColor, couponExpiredCardColor, couponExpirationDateWarningColor, couponExpiredExpirationDateLayoutSeparatorColor, couponExpiredExpirationDateTransparancy);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.coupon_list_fragment, container, false);

        mProgressBar = view.findViewById(R.id.la_coupon_list_progress_bar);

        mRecyclerView = view.findViewById(R.id.la_coupon_list_recycler_view);

        mLayoutManager = new LinearLayoutManager(getActivity());
        // mAdapter was set in onCreate. Both controllers are created again each time the view is
        // created.
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mSaverBookController = new SaverBookController(getActivity());

        mCouponController = new CouponController(getContext());
        return view;
    }

    @Override
    protected void onScreenViewEvent() {

        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("screenCategory1", "Acties");
        hashMap.put("screenCategory2", "Coupons");
        hashMap.put("contentValue1", "Coupons");
        hashMap.put("contentValue2", getContext().getString(R.string.app_tagging_appName));

        MeasureFactory.screenView(getContext(), R.string.ga_coupon_overview, hashMap);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data reloads on every resume, so coupons deleted or claimed on another screen show up
        // when the user returns. onStop stops both controllers, and this reload restarts the work.
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSaverBookController != null)
            mSaverBookController.stop();
        if (mCouponController != null)
            mCouponController.stop();
    }

    protected void loadData() {
        // This needs onCreateView to have run first, because the progress bar, recycler view and
        // adapter are used without null checks.
        if (Account.isLoggedIn(getContext())) {
            mProgressBar.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdapter.clearlist();

            // A full reload always begins at the saver-book stage with no cursor, and loadMore
            // then chains the later stages.
            mLoadingState = LOADING_SAVER_BOOK;
            mLastCouponId = null;

            loadMore();
        } else {
            mAdapter.clearlist();
            needToLogin();
        }
    }

    protected void loadMore() {
        switch (mLoadingState) {
            case LOADING_SAVER_BOOK:
                // The unique-coupons header is added before the saver-book request starts. If the
                // user is logged out, the saver-book stage is skipped and the code recurses
                // straight into the unique stage.
                mProgressBar.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mAdapter.addHeader(R.string.la_coupon_list_header_unique);
                if (Account.isLoggedIn(getContext())) {
                    mSaverBookController.getSaverBooks(new GetSaverBookListener(), null);
                } else {
                    mLastCouponId = null;
                    mLoadingState = LOADING_UNIQUE;
                    loadMore();
                }
                break;
            case LOADING_UNIQUE:
                // A null mLastCouponId asks for the first page. Otherwise it is the cursor stored
                // from the previous page.
                if (Account.isLoggedIn(getContext()))
                    mCouponController.getCoupons(new GetUniqueCouponsListener(), "unique", null, mLastCouponId);
                else {
                    needToLogin();
                    mLoadingState = LOADING_COMPLETED;
                    loadMore();
                }
                break;
            case LOADING_COMPLETED:
                // This is the final stage: it hides the progress bar, removes the adapter's
                // loading views, and lets onLoadingComplete handle an empty list.
                mProgressBar.setVisibility(View.GONE);
                mAdapter.removeProcessViews();
                onLoadingComplete();
                break;
        }
    }

    protected void needToLogin() {
        mProgressBar.setVisibility(View.GONE);
        mAdapter.addLoginView();
    }

    protected void onNoCoupons() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mAdapter.clearlist();
        mAdapter.addCoupons(new ArrayList<>(), null);
    }

    protected void onLoadingComplete() {
        // This runs only when nothing at all was added, not even a header or login view. The
        // adapter is then cleared and given an empty coupon list, so its empty state is shown.
        if (mAdapter.getItemCount() == 0) {
            onNoCoupons();
        }
    }

    protected int getCouponAdapterCount() {
        return mAdapter.getItemCount();
    }

    protected class GetUniqueCouponsListener implements CouponController.CouponControllerListener {

        @Override
        public void onFailed(String message) {
            //set loading to invisible.
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            // A failed coupon request still ends the loading chain, so the progress views are
            // removed.
            mLoadingState = LOADING_COMPLETED;
            loadMore();
        }

        @Override
        public void onCompleted(ArrayList<CouponModel> couponItems, String lastCouponId) {
            // Each received coupon is marked as read before the coupons are shown.
            if (!couponItems.isEmpty()) {
                for (CouponModel couponModel: couponItems) {
                    CouponController.setCouponRead(getContext(), couponModel.getId());
                }

                // The adapter gets the cursor from before this page. For example, on the first
                // page it gets null, and then the id returned with the page is stored for the next
                // request.
                mAdapter.addCoupons(couponItems, mLastCouponId);
                mLastCouponId = lastCouponId;
                mLoadingState = LOADING_COMPLETED;
            } else {
                mLoadingState = LOADING_COMPLETED;
                // Only the empty-list message is added; the header and saver-book banner stay.
                mAdapter.addCoupons(couponItems, null);

                // If no unique coupons come back, the coupon menu count is set to 0 and the local
                // "updateMenu" broadcast lets listeners refresh the menu badge.
                MenuCountItemHelper.putCount(getContext(), MenuCountItemHelper.COUPON, 0);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("updateMenu"));
            }
            loadMore();
        }

    }

    protected class DeleteCouponListener implements CouponController.DeleteCouponListener {

        private String mId;
        /**
         * The id is kept so that the item removed from the adapter is the one this delete request
         * was for.
         */
        DeleteCouponListener(String id) {
            mId = id;
        }

        @Override
        public void onFailed(String message) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted() {
            // The adapter removes the coupon only after the server confirms the delete. On failure
            // the list stays unchanged.
            mAdapter.onCouponDeleted(mId);
        }
    }

    protected class GetSaverBookListener implements SaverBookController.SaverBookControllerListener {

        @Override
        public void onLoadingFailed(String message) {
            //set loading to invisible.
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            // The unique coupons load without the saver-book banner.
            mLoadingState = LOADING_UNIQUE;
            loadMore();
        }

        @Override
        public void onLoadingCompleted(ArrayList<SaverBookModel> saverBookItems) {
            // The saver books are added to the adapter as unclaimed items, then the chain moves on
            // to unique coupons.
            mAdapter.addUnclaimedCoupons(saverBookItems);
            mLoadingState = LOADING_UNIQUE;
            loadMore();
        }
    }

    public class CouponAdapterListener implements CouponListAdapter.ICouponAdapterDelegate {

        @Override
        public void navigateToSaverBookOverview() {
            Intent intent = new Intent(getActivity(), SaverBookActivity.class);
            // Each navigation intent is passed through LinkingFactory.getIntent before it is
            // started.
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
        }

        @Override
        public void navigateToSaverBook(Parcelable saverBookModel) {
            Intent intent = new Intent(getActivity(), SaverBookDetailActivity.class);
            intent.putExtra("SaverBookTag", saverBookModel);
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
        }

        @Override
        public void navigateToRegister() {
            Intent intent = new Intent(getContext(), RegisterActivity.class);
            startActivity(LinkingFactory.getIntent(getContext(), intent));
        }

        @Override
        public void navigateToCouponDetail(Parcelable couponItem) {
            Intent couponDetailIntent = new Intent(getActivity(), CouponDetailActivity.class);
            couponDetailIntent.putExtra("coupon", couponItem);
            startActivity(LinkingFactory.getIntent(getContext(), couponDetailIntent));
        }

        @Override
        public void deleteCoupon(String id) {
            // The delete listener's callbacks use the adapter and context, so the fragment must
            // still be attached when the request finishes.
            mCouponController.deleteCoupon(id, new DeleteCouponListener(id));
        }

    }
}
