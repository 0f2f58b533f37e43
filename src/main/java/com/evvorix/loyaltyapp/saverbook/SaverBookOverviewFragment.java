/*
 * Shows the user's saver books as a vertical RecyclerView list, with an optional banner frame
 * above it, and reloads both each time the fragment resumes. Results from SaverBookController come
 * back through listener objects. The list listener fills the adapter, and the banner listener
 * shows or hides the banner. The adapter reports user actions through the delegate methods: login,
 * opening a book, claiming and removing. A successful claim opens a dialog that can fetch a coupon
 * and show its detail screen. Theme values are read in onCreate before onCreateView passes them to
 * the adapter, and onStop stops any controller that was created.
 */
package com.evvorix.loyaltyapp.saverbook;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.coupons.CouponDetailActivity;
import com.evvorix.loyaltyapp.coupons.controller.CouponController;
import com.evvorix.loyaltyapp.coupons.model.CouponModel;
import com.evvorix.loyaltyapp.customercard.CustomerCardController;
import com.evvorix.loyaltyapp.saverbook.controller.SaverBookAdapter;
import com.evvorix.loyaltyapp.saverbook.controller.SaverBookController;
import com.evvorix.loyaltyapp.saverbook.controller.SaverBookUtils;
import com.evvorix.loyaltyapp.saverbook.model.SaverBookModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;

public class SaverBookOverviewFragment extends BaseFragment implements SaverBookAdapter.ISaverBookAdapterDelegate  {

    private static final String TAG = "SaverBookOverviewFragment";

    protected SaverBookAdapter mAdapter;
    protected SaverBookController mSaverBookController;
    /**
     * Stays null until openReward builds it for a coupon reward, so onStop has to check it before
     * stopping.
     */
    protected CouponController mCouponController;

    protected ProgressBar mProgressBar;
    protected RecyclerView mRecyclerView;
    private View mBanner;

    /**
     * Filled from the theme in onCreate, by the index each value has in ATTRS.
     */
    protected int mStampBlankResource;
    protected int mStampRewardedResource;
    protected int mStampClaimableResource;
    protected float mExpiredAlpha;

    /**
     * onCreate reads these values by position, so the order of this array must match indexes 0 to
     * 3 used there. Reordering it would swap the stamp resources and the alpha.
     */
    static final int[] ATTRS = {
        R.attr.la_saverbook_item_stamp_image_blank,
        R.attr.la_saverbook_item_stamp_image_rewarded,
        R.attr.la_saverbook_item_stamp_image_claimable,
        R.attr.la_saverbook_expired_alpha
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TypedArray a = getActivity().obtainStyledAttributes(ATTRS);

        // The second argument is the fallback used when the current theme does not set the
        // attribute.
        mStampBlankResource = a.getResourceId(0, R.color.debug_blue);
        mStampRewardedResource = a.getResourceId(1, R.color.debug_blue);
        mStampClaimableResource = a.getResourceId(2, R.color.debug_red);
        mExpiredAlpha = a.getFloat(3, 0.3f);

        // The TypedArray is recycled only after the last read, because values cannot be read from
        // it once it is recycled.
        a.recycle();

        setHasOptionsMenu(true);
        // Each creation of this fragment resets the new-stamps count kept by SaverBookUtils.
        SaverBookUtils.resetNewStampsCount(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.saverbook_overview_fragment, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.la_saverbook_progressbar);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.la_saverbook_recycler_view);
        mBanner = view.findViewById(R.id.la_saverbook_banner_include_frame);

        // The banner stays hidden until the banner request returns a non-null model.
        hideBanner();

        // The controller is created together with the view, so loadData in onResume can use it.
        // onStop checks it for null in case the fragment stops before a view was made.
        mSaverBookController = new SaverBookController(getActivity());

        // The adapter starts with an empty list, and loadData replaces that list once data
        // arrives.
        mAdapter = createNewAdapter(new ArrayList<SaverBookModel>(), this, mStampRewardedResource, mExpiredAlpha);
        mRecyclerView.setAdapter(mAdapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        return view;
    }

    /**
     * Subclasses can override this to supply their own adapter with the same arguments.
     */
    protected SaverBookAdapter createNewAdapter(ArrayList<SaverBookModel> data, SaverBookAdapter.ISaverBookAdapterDelegate delegate, int stampRewardedResource, float expiredAlpha) {
        return new SaverBookAdapter(data, delegate, stampRewardedResource, expiredAlpha);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSaverBookController != null) {
            mSaverBookController.stop();
        }
        if (mCouponController != null) {
            mCouponController.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume refreshes the list after returning from the detail, register or
        // reward screens.
        loadData();
    }

    @Override
    protected void onScreenViewEvent() {
        MeasureFactory.screenView(getActivity(), R.string.ga_saver_book_overview);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.menu_saver_book, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_info) {
            onMenuInfoIconClicked();
            return true;
        }
        // Returning false leaves other menu items to the activity or to other fragments.
        return false;
    }

    protected void onMenuInfoIconClicked() {
        Intent intent = new Intent(getActivity(), SaverBookInfoActivity.class);
        startActivity(LinkingFactory.getIntent(getActivity(), intent));
    }

    protected void loadData() {
        loadBannerData();
        mProgressBar.setVisibility(View.VISIBLE);

        // Three cases. With the customer card module on, the customer card path runs whether or
        // not the user is logged in. Otherwise a logged-in user gets a plain request with a null
        // card id. Otherwise no request is made at all.
        if (Modules.getInstance(getActivity()).CUSTOMERCARD()) {
            loadDataWithCustomerCart();
        } else if (Account.isLoggedIn(getActivity())){
            mSaverBookController.getSaverBooks(new SaverBookListener(), null);
        } else {
            ArrayList<SaverBookModel> empty = new ArrayList<>();
            // A single null entry is what this code passes to the adapter for a list with nothing
            // to show. This call also passes an extra true flag.
            empty.add(null);
            mAdapter.updateList(empty, true);
            // Nothing was requested, so the spinner is hidden here instead of in a listener.
            mProgressBar.setVisibility(View.GONE);
        }
    }

    protected void loadBannerData() {
        mSaverBookController.getBanner(new SaverBookBannerListener());
    }

    protected void loadDataWithCustomerCart() {
        // The stored customer card id is sent only when the user is logged out. A logged-in user
        // sends null, the same as the path without the module.
        String customerCartId = null;
        if (!Account.isLoggedIn(getContext())) {
            customerCartId = CustomerCardController.getCustomerCard(getActivity());
        }
        mSaverBookController.getSaverBooks(new SaverBookListener(), customerCartId);
    }

    protected void bindBanner(SaverBookModel model) {
        if (model != null) {
            showBanner();

            // The views are looked up through getView() when the callback arrives, not kept as
            // fields like the banner frame.
            TextView title = (TextView) getView().findViewById(R.id.la_saverbook_banner_title);
            RoundedImageView image = (RoundedImageView) getView().findViewById(R.id.la_saverbook_banner_image);

            title.setText(model.getTitle());
            image.setImageUrl(model.getImageUrl(), RequestManager.getImageLoader(getContext()));
        } else {
            hideBanner();
        }
    }

    protected void showBanner() {
        mBanner.setVisibility(View.VISIBLE);
    }

    protected void hideBanner() {
        mBanner.setVisibility(View.GONE);
    }

    @Override
    public void onLoginClicked() {
        Intent intent = new Intent(getActivity(), RegisterActivity.class);
        startActivity(LinkingFactory.getIntent(getActivity(), intent));
    }

    @Override
    public void onSaverBookClicked(SaverBookModel model) {
        Intent intent = new Intent(getActivity(), SaverBookDetailActivity.class);
        intent.putExtra("SaverBookTag", model);
        startActivity(LinkingFactory.getIntent(getActivity(), intent));
    }

    @Override
    public void onSaverBookClaimedClicked(SaverBookModel model) {
        // Claiming needs an account, so a logged-out user is sent to registration instead of the
        // reward call.
        if (!Account.isLoggedIn(getContext())) {
            Intent intent = new Intent(getActivity(), RegisterActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
        } else {
            String saverBookId = model.getId();
            mSaverBookController.reward(new OnRewardListener(), saverBookId);
        }
    }

    @Override
    public void onSaverBookRemoveClicked(SaverBookModel model) {
        String saverBookId = model.getId();
        mSaverBookController.deleteSaverBook(new SaverBookController.DeleteListener() {
            @Override
            public void onSuccess() {
                // After a delete, the whole list is fetched again through loadData instead of
                // removing the row locally.
                loadData();
            }

            @Override
            public void onFailed(String error) {
                onSaverBookCouldNotBeRemoved(error);
            }
        }, saverBookId);
    }

    protected void onSaverBookCouldNotBeRemoved(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
    }

    /**
     * The error path hides the spinner, shows the empty state and then opens an alert dialog with
     * the server message. The dialog's only button closes it.
     */
    protected void onLoadSaverBooksError(final String message) {

        mProgressBar.setVisibility(View.GONE);

        showEmptySaverBookList(new ArrayList<SaverBookModel>());

        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());

        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        });

        dialog.setMessage(message);
        dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * This adds null to the list it is given, so the caller's list is changed. For example, an
     * empty result list becomes [null] before it reaches the adapter.
     */
    protected void showEmptySaverBookList(ArrayList<SaverBookModel> emptyData) {
        emptyData.add(null);
        mAdapter.updateList(emptyData);
    }

    public class SaverBookListener implements SaverBookController.SaverBookControllerListener {

        public void onLoadingFailed(String message) {
            onLoadSaverBooksError(message);
        }

        public void onLoadingCompleted(ArrayList<SaverBookModel> data) {
            mProgressBar.setVisibility(View.GONE);
            // The empty result list is reused here, so showEmptySaverBookList turns it into the
            // one-null-entry form.
            if(data.size() == 0) { //Empty list
                showEmptySaverBookList(data);
            }else{
                mAdapter.updateList(data);
            }
        }
    }

    public class SaverBookBannerListener implements SaverBookController.IGetSaverBookControllerListener {

        /**
         * Handles errors from the book list request, which are routed to onLoadSaverBooksError.
         */
        public void onLoadingFailed(String message) {
            // A banner failure only hides the banner. The list and its error dialog are left to
            // the list request.
            hideBanner();
        }

        /**
         * A null model means there is no banner, and bindBanner hides the frame in that case.
         */
        public void onLoadingCompleted(SaverBookModel data) {
            bindBanner(data);
        }
    }

    /**
     * Reacts to the result of a claim request. Success offers to open the reward, and failure
     * shows the error as a toast.
     */
    protected class OnRewardListener implements SaverBookController.RewardListener {

        @Override
        public void onSuccess(String rewardType, String rewardId) {

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());

            dialog.setCancelButton(getString(R.string.la_saver_book_dialog_goto_reward_cancel));
            dialog.setOkButton(getString(R.string.la_saver_book_dialog_goto_reward_ok));

            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    // The reward is opened before the dialog is dismissed, using the type and id
                    // returned by the reward call.
                    openReward(rewardType, rewardId);
                    dialog.dismiss();
                }
            });

            dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });

            dialog.setMessage(getString(R.string.la_saver_book_dialog_goto_reward_message));
            dialog.setTitle(getString(R.string.la_saver_book_dialog_goto_reward_title));

            dialog.show(getActivity().getSupportFragmentManager(), "dialog");

            // The list is reloaded right away, whichever button the user later picks, so the
            // claimed book shows its new state.
            loadData();
        }

        @Override
        public void onFailed(String error) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        }
    }

    protected void openReward(String rewardType, String rewardId) {
        // Only the "coupon" reward type leads to a screen. Any other type is only logged.
        if (rewardType.equals("coupon")) {

            // The new controller is kept in the field so that onStop can stop its request.
            mCouponController = new CouponController(getActivity());
            mCouponController.getCoupon(rewardId, new CouponController.GetCouponListener() {
                @Override
                public void onFailed(String message) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCompleted(CouponModel model) {
                    // The fetched coupon is passed to the detail screen under the "coupon" extra.
                    Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
                    intent.putExtra("coupon", model);
                    startActivity(LinkingFactory.getIntent(getActivity(), intent));
                }
            });

        } else {
            Log.d(TAG, "unknown reward type: " + rewardType);
        }
    }
}
