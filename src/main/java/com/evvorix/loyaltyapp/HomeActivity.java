/*
 * Hosts the navigation drawer and keeps its counters and header current. On each start it creates
 * one controller for every module enabled in Modules and fires its load. Each load's handler
 * stores a count or a seen-id list through MenuCountItemHelper, refreshes the drawer menu and
 * sends the local CONTENT_UPDATED broadcast. onStop stops every controller that exists, so the
 * next onStart must create them again. Whether the account menu group is visible is worked out on
 * every menu update but only applied while the activity is active.
 */
package com.evvorix.loyaltyapp;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.about.AboutFragment;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.account.AccountFragment;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashbackModel;
import com.evvorix.loyaltyapp.coupons.controller.CouponController;
import com.evvorix.loyaltyapp.coupons.model.CouponModel;
import com.evvorix.loyaltyapp.customercard.CustomerCardController;
import com.evvorix.loyaltyapp.faq.FaqListFragment;
import com.evvorix.loyaltyapp.news.NewsController;
import com.evvorix.loyaltyapp.news.NewsListFragment;
import com.evvorix.loyaltyapp.news.NewsModel;
import com.evvorix.loyaltyapp.notifications.NotificationController;
import com.evvorix.loyaltyapp.notifications.NotificationModel;
import com.evvorix.loyaltyapp.person.controller.SavingsAccountController;
import com.evvorix.loyaltyapp.person.model.SavingsAccountModel;
import com.evvorix.loyaltyapp.saverbook.controller.SaverBookController;
import com.evvorix.loyaltyapp.saverbook.controller.SaverBookUtils;
import com.evvorix.loyaltyapp.saverbook.model.SaverBookModel;
import com.evvorix.loyaltyapp.settings.SettingsFragment;
import com.evvorix.loyaltyapp.shop.CartController;
import com.evvorix.loyaltyapp.shop.CartFragment;
import com.evvorix.loyaltyapp.shop.CartModel;
import com.evvorix.loyaltyapp.shop.OrderController;
import com.evvorix.loyaltyapp.shop.OrderModel;
import com.evvorix.loyaltyapp.shop.OrderOverviewFragment;
import com.evvorix.loyaltyapp.shop.PendingOrderActivity;
import com.evvorix.loyaltyapp.shop.ShopFragment;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.NavigationDrawer;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeActivity extends NavigationDrawer {
	
	public static final String TAG = "HomeActivity";

    /**
     * Action of the broadcast sent by onContentUpdated after each load finishes; receivers must
     * register for it on the LocalBroadcastManager of this process, since it is never sent
     * globally.
     */
    public static final String CONTENT_UPDATED = "HomeActivity:ContentUpdated";

	protected CartController mCartController;
	protected NewsController mNewsController;
    protected OrderController mOrderController;
    protected PersonController mPersonController;
    protected SavingsAccountController mSavingsController;
    protected NotificationController mNotificationController;
    protected CustomerCardController mCustomerCardController;
    protected CashbackController mCashbackController;
    protected CouponController mCouponController;
    /**
     * Collects coupons of both the "unique" and "generic" types across all their pages; it is only
     * read once both flags below are true.
     */
    protected ArrayList<CouponModel> mCouponList;
    protected SaverBookController mSaverBookController;
    /**
     * Each flag turns true when its type's last page (null key) has arrived, and
     * checkCouponsLoaded waits for both.
     */
    protected boolean mCouponUniqueLoaded;
    protected boolean mCouponGenericLoaded;
    /**
     * While set, back presses go only to this listener and the default exit check is skipped, so
     * whoever sets it must call removeOnBackPressedListener to restore normal behaviour.
     */
    protected OnBackPressedListener mOnBackPressedListener;
    /**
     * Gathers notifications across every page passed to GetNotificationListener; onStart replaces
     * it so a restart does not count old entries twice.
     */
    protected ArrayList<NotificationModel> mNotificationList;
    /**
     * Written by updateActiveMenuItems and applied by refreshActiveMenuItemsIfActive, so a value
     * computed while stopped still takes effect on the next resume.
     */
    private boolean mIsNavGroupAccountVisible;
    /**
     * True from onResume until onStop; the menu group's visibility is only changed while it is
     * true.
     */
    private boolean mActive;

    public interface OnBackPressedListener {
        void onBackPressed();
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }

    public void removeOnBackPressedListener() {
        mOnBackPressedListener = null;
    }

    /**
     * Applies any account-group visibility worked out while the activity was not active, for
     * example by a load that finished before it resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mActive = true;
        refreshActiveMenuItemsIfActive();
    }
    
	/**
	 * Controllers are rebuilt here because onStop stops them. Loads that need an account run only
	 * when isLoggedIn is true, while the anonymous ones (cashback, news, cart, generic coupons)
	 * always run.
	 */
	@Override
	public void onStart() {
		super.onStart();
        Modules modules = Modules.getInstance(this);

        if(modules.CASHBACK()) {
            mCashbackController = new CashbackController();
            mCashbackController.getCashBackList(new CashbackHandler(), this);
        }

		if(modules.NEWS_MENU()) {
            mNewsController = new NewsController(this);
            mNewsController.loadNewsItemsList(new NewsControllerHandler());
        }

        if(modules.SHOP_CART()) {
            mCartController = new CartController(this);
            mCartController.loadShoppingCart(new CartControllerHandler());
        }

        if(modules.SHOP_ORDER()) {
            // The order controller is created even when logged out, because the pending-order
            // check below uses it under the same module flag.
            mOrderController = new OrderController(this);
            if(isLoggedIn())
                mOrderController.getOrderOverview(new OrderOverviewHandler(), null);
        }

        if(modules.SAVINGS_ACCOUNT()) {
            mSavingsController = new SavingsAccountController(this);
            if(isLoggedIn())
                mSavingsController.getSavingsAccount(new SavingsAccountHandler());
        }

        mPersonController = new PersonController(this, new ErrorLocalization());
        if(isLoggedIn())
            mPersonController.loadPerson(new PersonControllerHandler());

        // A fresh list each start keeps notification counts from adding up across restarts.
        mNotificationList = new ArrayList<>();
        mNotificationController = new NotificationController(this);
        if(isLoggedIn())
            mNotificationController.getNotifications(null, new GetNotificationListener());

        if(modules.SHOP_ORDER()) {
            // If the controller reports a pending order, PendingOrderActivity is opened through
            // LinkingFactory on top of this screen.
            mOrderController.checkPendingOrders(new OrderController.CheckPendingOrdersListener() {
               @Override
               public void hasPendingOrder(OrderModel orderModel) {
                   Intent intent = new Intent(HomeActivity.this, PendingOrderActivity.class);
                   startActivity(LinkingFactory.getIntent(HomeActivity.this, intent));
               }
            });
        }

        if(Modules.getInstance(this).CUSTOMERCARD()) {
            mCustomerCardController = new CustomerCardController(this);
            // The anonymous card is only requested when none is stored yet; its handler ignores
            // both outcomes.
            if(!CustomerCardController.hasCustomerCard(this))
                mCustomerCardController.getAnonymousCustomerCard(new CustomerCardHandler());
        }

        if (Modules.getInstance(this).COUPONS()) {
            mCouponList = new ArrayList<>();
            // Flags are reset so a previous start's completion cannot trigger the seen-id update
            // early.
            mCouponUniqueLoaded = false;
            mCouponGenericLoaded = false;

            mCouponController = new CouponController(this);

            if (isLoggedIn()) {
                mCouponController.getCoupons(new LoadCouponListHandler("unique"), "unique", null, null);
            } else {
                // With no account there are no unique coupons, so this flag is set at once and the
                // generic load alone completes the pair.
                mCouponUniqueLoaded = true;
            }
            mCouponController.getCoupons(new LoadCouponListHandler("generic"), "generic", null, null);
        }

        if (Modules.getInstance(this).SAVER_BOOK()) {
            // The stored saver book is cleared on every start, even when logged out, and is
            // refilled only when a logged-in load succeeds.
            SaverBookUtils.clearSaverBook(this);
            if (isLoggedIn()) {
                mSaverBookController = new SaverBookController(this);
                mSaverBookController.getSaverBooks(new LoadSaverBookListHandler(), null);
            }
        }
	}

	@Override
	protected boolean isLoggedIn() {
		return Account.isLoggedIn(this);
	}

	
	@Override
	public void onStop() {
		super.onStop();
        // Cleared before the controllers stop so that callbacks still arriving cannot change menu
        // visibility until the next resume.
        mActive = false;
		if (mNewsController != null) {
			mNewsController.stop();
		}
        if (mCartController != null) {
            mCartController.stop();
        }
        if (mOrderController != null) {
            mOrderController.stop();
        }
        if (mSavingsController != null) {
            mSavingsController.stop();
        }
        if (mPersonController != null) {
            mPersonController.stop();
        }
        if(mCustomerCardController != null) {
            mCustomerCardController.stop();
        }
        if (mCouponController != null) {
            mCouponController.stop();
        }
        if (mSaverBookController != null) {
            mSaverBookController.stop();
        }
        if (mNotificationController != null) {
            mNotificationController.stop();
        }
        if (mCashbackController != null) {
            // Unlike the other controllers, the cashback controller needs the activity passed to
            // its stop call.
            mCashbackController.stop(this);
        }
	}

    @Override
    protected String getImageMenuItemUrl() {
        // Reads the person already held by a new PersonController; with no loaded person there is
        // no avatar URL and null is returned.
        PersonModel person = new PersonController(this, new ErrorLocalization()).getLoadedPerson();
        return person==null?null:person.getAvatarUrl();
    }

    @Override
    protected void headerClick() {
        if(!Account.isLoggedIn(this))
            startActivity(LinkingFactory.getIntent(this, new Intent(this, RegisterActivity.class)));
    }

    @Override
    protected void updateHeaderView(RoundedImageView avatar, TextView name, TextView points) {
        super.updateHeaderView(avatar, name, points);
        // Logged in with no person loaded yet leaves the header as the superclass set it; logged
        // out always resets the avatar to the placeholder.
        if(isLoggedIn()) {
            PersonModel loadedPerson = new PersonController(this, new ErrorLocalization()).getLoadedPerson();
            if (loadedPerson != null) {
                setMenuAvatar(loadedPerson, avatar);
                setMenuHeaderPersonName(loadedPerson, name, points);
            }
        } else {
            clearMenuAvatar(avatar);
        }
    }

    protected void setMenuHeaderPersonName(PersonModel person, TextView name, TextView points) {
        // An infix is placed between the first and last name only when it is non-empty, giving
        // "first infix last"; otherwise the result is "first last".
        String name_str = !TextUtils.isEmpty(person.getInfix())
                ? String.format("%s %s %s", person.getFirstName(), person.getInfix(), person.getLastName())
                : String.format("%s %s", person.getFirstName(), person.getLastName());
        name.setText(name_str);
        points.setText(formatPointsText());
    }

    protected void setMenuAvatar(PersonModel person, RoundedImageView avatar) {
        avatar.setBackground(null);
        // The placeholder shows until the avatar URL has loaded through the shared image loader,
        // or if it fails.
        avatar.setDefaultImageResId(R.drawable.profile_placeholder);
        avatar.setImageUrl(person.getAvatarUrl(), RequestManager.getImageLoader(this));
        avatar.setCornerRadius(getResources().getDimension(R.dimen.la_home_avatar_border));
        avatar.setBorderColor(ContextCompat.getColor(this, android.R.color.white));
    }

    protected void clearMenuAvatar(RoundedImageView avatar) {
        // The placeholder becomes the background with no foreground image, no rounding and a
        // transparent border, undoing what setMenuAvatar set.
        avatar.setBackground(ContextCompat.getDrawable(this, R.drawable.profile_placeholder));
        avatar.setImageDrawable(null);
        avatar.setCornerRadius(Utils.dpToPixels(this, 0f));
        avatar.setBorderColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    protected String formatPointsText() {
        int pointCount = MenuCountItemHelper.getCount(this, MenuCountItemHelper.POINTS);
        // The stored POINTS count is in hundredths: 1250 is passed to the formatter as 12.5,
        // followed by the label string.
        return String.format("%s %s", com.evvorix.lastdlib.Utils.getPointsFormatter().format(pointCount/100f), getString(R.string.la_general_spaarpunten));
    }

    @Override
    public void onBackPressed() {
        // With no listener, checkForExitOnBackPressed decides; if it returns false the press is
        // consumed and nothing happens here.
        if (mOnBackPressedListener != null) {
            mOnBackPressedListener.onBackPressed();
        } else {
            if (checkForExitOnBackPressed()) {
                finish();
            }
        }
    }
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The settings' location switch asks through this activity; its answer goes back there.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (shown instanceof SettingsFragment) {
            shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	protected void loadHomeFragment() {
        replaceFragment(R.id.nav_home_fragment, null);
	}
	
	@Override
	protected Class<?> getFragmentClassById(int id) {
        // Any id not listed, including one for a new menu entry, falls back to HomeFragment.
        return id == R.id.nav_home_fragment ? HomeFragment.class :
               id == R.id.nav_earn_fragment ? EarnFragment.class :
               id == R.id.nav_shop_fragment ? ShopFragment.class :
               id == R.id.nav_news_fragment ? NewsListFragment.class :
               id == R.id.nav_account_fragment ? AccountFragment.class :
               id == R.id.nav_order_fragment ? OrderOverviewFragment.class :
               id == R.id.nav_cart_fragment ? CartFragment.class :
               id == R.id.nav_faq_fragment ? FaqListFragment.class :
               id == R.id.nav_about_fragment ? AboutFragment.class :
               HomeFragment.class;
	}

    @Override
    protected void updateActiveMenuItems() {
        super.updateActiveMenuItems();
        // Every load handler ends up here, so counters are redrawn from the stored counts after
        // each load.
        initMenuCountItems();

        if (isLoggedIn()) {
            mIsNavGroupAccountVisible = true;
        } else {
            mIsNavGroupAccountVisible = false;
        }
        refreshActiveMenuItemsIfActive();
    }

    protected void refreshActiveMenuItemsIfActive() {
        try {
            if (mActive) {
                // The account group is shown only when an account is logged in.
                if (mIsNavGroupAccountVisible) {
                    mNavigationView.getMenu().findItem(R.id.nav_group_account).setVisible(true);
                } else {
                    mNavigationView.getMenu().findItem(R.id.nav_group_account).setVisible(false);
                }
            }
        }
        catch (NoSuchFieldError e) {
            // ignored
        }
    }

    protected void populateMenuCountItem(int menuItemId, int countType) {
        MenuItem mi = mNavigationView.getMenu().findItem(menuItemId);
        if(mi != null) {
            // The menu item's action view must be a TextView; items without an action view are
            // skipped.
            TextView tv = (TextView) mi.getActionView();
            if(tv != null) {
                int count = MenuCountItemHelper.getCount(this, countType);
                // Only positive counts are shown; zero or less clears the badge text.
                tv.setText(count > 0 ? "" + count : "");
            }
        }
    }
    
	/**
	 * A failed cart load changes nothing, so the stored cart count keeps its previous value.
	 */
	protected class CartControllerHandler implements CartController.GetCartControllerListener {

		@Override
		public void onCompleted(CartModel cart) {
            MenuCountItemHelper.updateCartItems(HomeActivity.this, cart);
            updateActiveMenuItems();
            onContentUpdated();
		}

		@Override
		public void onFailed(String message) {
		}
	}
	
	protected class NewsControllerHandler implements NewsController.NewsItemListListener {

		@Override
		public void onCompleted(ArrayList<NewsModel> newsItemList) {
            // The ids of every news item received are passed to updateSeenItems under the NEWS
            // key.
            final ArrayList<String> ids = new ArrayList<>();
            for(NewsModel item: newsItemList)
                ids.add(item.getId());
            MenuCountItemHelper.updateSeenItems(HomeActivity.this, MenuCountItemHelper.NEWS, ids);
            updateActiveMenuItems();
            onContentUpdated();
		}

		@Override
		public void onFailed(String message) {
		}
	}

    protected class OrderOverviewHandler implements OrderController.GetOverviewListener {

        @Override
        public void onCompleted(List<OrderModel> overviewList) {
            // Counts products rather than orders: two orders with 2 and 3 products store 5, and an
            // empty list stores 0.
            int orderCount = 0;
            for(OrderModel item: overviewList)
                orderCount += item.getProductSize();

            MenuCountItemHelper.putCount(HomeActivity.this, MenuCountItemHelper.ORDER_COUNT, orderCount);
            updateActiveMenuItems();
            onContentUpdated();
        }

        @Override
        public void onFailed(String message) {
        }
    }

    protected class SavingsAccountHandler implements SavingsAccountController.SavingsAccountListener{

        @Override
        public void onModuleNotActive(String str) {
            Log.e(TAG, str);
        }

        @Override
        public void onFailed(String str) {
            Log.i(TAG, str);
        }

        @Override
        public void onCompleted(SavingsAccountModel savingsAccountModel) {
            // The model passed in is not read here; the tagged credit comes from the POINTS count
            // already stored.
            updateActiveMenuItems();
            onContentUpdated();
            // App tagging properties
            HashMap<String, String> attributes = new HashMap<>();
            // The stored hundredths become a decimal string, so 1250 is tagged as "12.5".
            attributes.put("rewardsCredit", String.valueOf(formatAppTaggingPrice(MenuCountItemHelper.getCount(HomeActivity.this, MenuCountItemHelper.POINTS))));
            MeasureFactory.properties(HomeActivity.this, attributes);
        }
    }

    /**
     * Scales hundredths to units with at most two decimals and no trailing zeros: 1234 gives
     * "12.34", 1200 gives "12" and 0 gives "0".
     */
    private String formatAppTaggingPrice(int price){
        DecimalFormat format = new DecimalFormat("#.##");

        return format.format(price * 0.01f);
    }

    protected class PersonControllerHandler implements PersonController.PersonControllerListener {

        @Override
        public void onNoConnection() {
            Log.e(TAG, "Failed to load person");
        }

        @Override
        public void onLoadingFailed(String str) {
            Log.e(TAG, "Failed to load person");
        }

        @Override
        public void onLoadingCompleted() {
            ((LoyaltyAppApplication) getApplication()).setUserIdentifier(mPersonController.getLoadedPerson().getAccountId());

            updateActiveMenuItems();
            onContentUpdated();

            // App tagging properties
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("userName", mPersonController.getLoadedPerson().getAccountId());
            // The id source is "facebook" for a person connected to Facebook, otherwise "email".
            attributes.put("userIdSource", mPersonController.getLoadedPerson().isConnectedToFacebook() ? "facebook" : "email");
            MeasureFactory.properties(HomeActivity.this, attributes);
        }
    }

    protected class GetNotificationListener implements NotificationController.GetNotificationsListener {

        /**
         * Only the keyed variant below updates counts; this one ignores its results.
         */
        @Override
        public void onCompleted(ArrayList<NotificationModel> modelArrayList) {
        }

        @Override
        public void onCompleted(ArrayList<NotificationModel> modelArrayList, String key) {
            // New entries are appended and the whole accumulated list is recounted. A notification
            // counts as new only when it is neither seen nor read: three entries, one seen and one
            // read, give 1.
            mNotificationList.addAll(modelArrayList);
            ArrayList<String> allNotificationIds = new ArrayList<>();
            int newNotificationCount = 0;
            for(NotificationModel model: mNotificationList) {
                allNotificationIds.add(model.getId());
                if(!MenuCountItemHelper.isItemSeen(HomeActivity.this, MenuCountItemHelper.NOTIFICATION, model.getId())
                        && !MenuCountItemHelper.isItemRead(HomeActivity.this, MenuCountItemHelper.NOTIFICATION, model.getId())) {
                    newNotificationCount++;
                }
            }
            MenuCountItemHelper.putCount(HomeActivity.this, MenuCountItemHelper.NOTIFICATION, newNotificationCount);

            onContentUpdated();
            updateActiveMenuItems();
        }

        @Override
        public void onFailed(String message) {
        }
    }

    protected class CustomerCardHandler implements CustomerCardController.AnonymousCustomerCardControllerListener {

        @Override
        public void onLoadingCompleted(String cardId, String name) {
        }

        @Override
        public void onLoadingFailed(String str) {
        }
    }

    /**
     * Loads one coupon type page by page. A non-null key means more pages follow, so the same
     * handler asks for the next page with that key. A null key marks the type finished; a type
     * other than "unique" or "generic" never sets either flag.
     */
    protected class LoadCouponListHandler implements CouponController.CouponControllerListener {
        private final String mType;

        public LoadCouponListHandler(String type) {
            this.mType = type;
        }

        @Override
        public void onCompleted(ArrayList<CouponModel> coupons, String key) {
            // Every page is added to the shared list before its key is checked, so the seen-id
            // update sees all pages of both types.
            mCouponList.addAll(coupons);
            if(key == null){
                if(mType.equals("unique"))
                    mCouponUniqueLoaded = true;
                else if (mType.equals("generic"))
                    mCouponGenericLoaded = true;
                checkCouponsLoaded();
            } else {
                mCouponController.getCoupons(this, mType, null, key);
            }
        }

        @Override
        public void onFailed(String s) {
        }
    }

    protected class LoadSaverBookListHandler implements SaverBookController.SaverBookControllerListener {

        @Override
        public void onLoadingCompleted(ArrayList<SaverBookModel> arrayList) {
            // The count comes from SaverBookUtils rather than the list received. Since
            // updateActiveMenuItems is not called here, the drawer badge changes only on the next
            // menu update.
            int newCardCount = SaverBookUtils.getNewStampsCount(HomeActivity.this);
            MenuCountItemHelper.putCount(HomeActivity.this, MenuCountItemHelper.SAVER_BOOK, newCardCount);
            HomeActivity.this.onContentUpdated();
        }

        @Override
        public void onLoadingFailed(String key) {
        }
    }

    /**
     * Runs after each type's last page, but acts only once both flags are true, passing the ids of
     * all collected coupons to updateSeenItems under the COUPON key.
     */
    protected void checkCouponsLoaded() {
        if(mCouponUniqueLoaded && mCouponGenericLoaded) {
            ArrayList<String> seenIds = new ArrayList<>();
            for(CouponModel item: mCouponList) {
                seenIds.add(item.getId());
            }
            MenuCountItemHelper.updateSeenItems(this, MenuCountItemHelper.COUPON, seenIds);
            onContentUpdated();
            updateActiveMenuItems();
        }
    }

    protected void onContentUpdated() {
        // The broadcast carries no extras; receivers must reload whatever they show.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(CONTENT_UPDATED));
    }

    protected class CashbackHandler implements CashbackController.CashBackListListener {

        @Override
        public void onCompleted(ArrayList<CashbackModel> cashbackList) {
            // Counts cashback entries whose ids are not yet seen: five entries with two seen give
            // 3, and an empty list gives 0. Unlike coupons and news, this handler does not mark
            // the ids as seen.
            int unseenCount = 0;
            for(int i = 0; i < cashbackList.size(); i ++) {
                if(!MenuCountItemHelper.isItemSeen(HomeActivity.this, MenuCountItemHelper.CASHBACK, cashbackList.get(i).getId())) {
                    unseenCount++;
                }
            }
            MenuCountItemHelper.putCount(HomeActivity.this, MenuCountItemHelper.CASHBACK, unseenCount);

            onContentUpdated();
            updateActiveMenuItems();
        }

        @Override
        public void onFailed(String message) {

        }
    }
}
