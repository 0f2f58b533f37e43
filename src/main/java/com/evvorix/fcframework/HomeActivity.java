/*
 * Extends the shared loyalty-app home screen with this app's navigation menu. It maps each menu
 * item id to a fragment class, tints the menu icons, hides menu entries that boolean resources
 * switch off, shows or hides the menu avatar, and registers count badges for four entries. Every
 * fragment class is resolved through LinkingFactory.getFragmentClass, and ids with no mapping fall
 * back to the home fragment. initActionBarIcon swaps the title for a custom logo view and keeps it
 * horizontally centred on the screen, while initActionBarDefault shows the plain title again.
 * After creation, an intent extra can open the FAQ page directly.
 */
package com.evvorix.fcframework;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;

import com.evvorix.fcframework.about.AboutFragment;
import com.evvorix.fcframework.account.AccountFragment;
import com.evvorix.fcframework.assortment.view.AssortmentCategoryFragment;
import com.evvorix.fcframework.cashback.CashbackListFragment;
import com.evvorix.fcframework.imagerecognition.ImageRecognitionFragment;
import com.evvorix.fcframework.settings.SettingsFragment;
import com.evvorix.loyaltyapp.shop.ShopFragment;
import com.evvorix.fcframework.yoghurtbarn.saverbook.SaverBookFragment;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.coupons.CouponListFragment;
import com.evvorix.loyaltyapp.faq.FaqListFragment;
import com.evvorix.loyaltyapp.news.NewsListFragment;
import com.evvorix.loyaltyapp.notifications.NotificationListFragment;
import com.evvorix.loyaltyapp.shop.OrderOverviewFragment;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;

public class HomeActivity extends com.evvorix.loyaltyapp.HomeActivity {
    /**
     * Intent extra key read in onPostCreate. Only the FAQ menu id acts on it; any other value,
     * including the default 0, leaves the screen the base class chose.
     */
    public static final String KEY_FRAGMENT_ID = "fragmentId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        // This runs after super.onCreate, which comes before the inherited navigation view is
        // used. The colour state list from fc_menu_item_tint_color recolours each menu icon
        // according to the item's state.
        mNavigationView.setItemIconTintList(
                resources.getColorStateList(R.color.fc_menu_item_tint_color));
    }

    public void initActionBarIcon() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            //customize actionBar
            actionBar.setCustomView(R.layout.action_bar_icon);
            // Hides the text title so the action_bar_icon layout is shown in its place.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        //center actionBar logo
        final View customActionBarView = actionBar.getCustomView();
        final Point size = new Point();
        // The screen width in pixels is read once, when this method runs. The listener below
        // centres against this value, not against the action bar's measured width.
        this.getWindowManager().getDefaultDisplay().getSize(size);
        final int actionBarWidth = size.x;
        final View logo = customActionBarView.findViewById(R.id.action_bar_logo);

        // The listener runs on every layout pass. It moves the whole custom view to x = half the
        // screen width minus half the logo width, then requests another layout. When a pass finds
        // the view already at that x, the listener unregisters itself. Example: a 1080 px screen
        // and a 200 px logo give x = 540 - 100 = 440.
        customActionBarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final float actionBarRelativeX = customActionBarView.getX();
                final float centeredX = actionBarWidth * 0.5f;
                float logoWidth = logo.getWidth();
                final float logoRelativeX = centeredX - (logoWidth * 0.5f);

                // Float.compare tests exact equality, so the listener stays registered until getX
                // returns exactly the computed value.
                if (Float.compare(actionBarRelativeX, logoRelativeX) != 0) {
                    customActionBarView.setX(logoRelativeX);
                    customActionBarView.requestLayout();
                } else {
                    // Before API 16 only removeGlobalOnLayoutListener exists; from API 16 on,
                    // removeOnGlobalLayoutListener replaces it.
                    if (Build.VERSION.SDK_INT < 16) {
                        customActionBarView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        customActionBarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }

    /**
     * Reverses the display flags that initActionBarIcon set, so the title text shows again. The
     * custom view stays attached but is hidden.
     */
    public void initActionBarDefault() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
    }

    /**
     * The ids are checked in turn, and the matching base fragment class is handed to
     * LinkingFactory.getFragmentClass together with this activity. The class returned is whatever
     * that factory resolves for the base class. An id with no branch here, such as 0, falls
     * through to the home fragment.
     */
    @Override
    protected Class<?> getFragmentClassById(int id) {
        if (id == R.id.nav_home_fragment) {
            return LinkingFactory.getFragmentClass(this, HomeFragment.class);
        } else if (id == R.id.nav_cashback_fragment) {
            return LinkingFactory.getFragmentClass(this, CashbackListFragment.class);
        } else if (id == R.id.nav_earn_fragment) {
            return LinkingFactory.getFragmentClass(this, com.evvorix.loyaltyapp.EarnFragment.class);
        } else if (id == R.id.nav_shop_fragment) {
            return LinkingFactory.getFragmentClass(this, ShopFragment.class);
        } else if (id == R.id.nav_image_recognition_fragment) {
            return LinkingFactory.getFragmentClass(this, ImageRecognitionFragment.class);
        } else if (id == R.id.nav_news_fragment) {
            return LinkingFactory.getFragmentClass(this, NewsListFragment.class);
        } else if (id == R.id.nav_assortment_fragment) {
            return LinkingFactory.getFragmentClass(this, AssortmentCategoryFragment.class);
        } else if (id == R.id.nav_account_overview_fragment) {
            return LinkingFactory.getFragmentClass(this, AccountFragment.class);
        } else if (id == R.id.nav_order_fragment) {
            return LinkingFactory.getFragmentClass(this, OrderOverviewFragment.class);
        } else if (id == R.id.nav_notification_fragment) {
            return LinkingFactory.getFragmentClass(this, NotificationListFragment.class);
        } else if (id == R.id.nav_faq_fragment) {
            return LinkingFactory.getFragmentClass(this, FaqListFragment.class);
        } else if (id == R.id.nav_contact_fragment) {
            return LinkingFactory.getFragmentClass(this, com.evvorix.fcframework.ContactFragment.class);
        } else if (id == R.id.nav_about_fragment) {
            return LinkingFactory.getFragmentClass(this, AboutFragment.class);
        } else if (id == R.id.nav_settings_fragment) {
            return LinkingFactory.getFragmentClass(this, SettingsFragment.class);
        } else if (id == R.id.nav_saver_book_fragment) {
            return LinkingFactory.getFragmentClass(this, SaverBookFragment.class);
        } else if (id == R.id.nav_coupon_fragment) {
            return LinkingFactory.getFragmentClass(this, CouponListFragment.class);
        }
        return LinkingFactory.getFragmentClass(this, HomeFragment.class);
    }

    @Override
    protected void refreshActiveMenuItemsIfActive() {
        // The base refresh runs first, then the saver-book and coupon entries are hidden when the
        // YOGHURTBARN or COUPONS boolean is false. This method only hides entries and never shows
        // them again. If a referenced R field is missing at runtime, the NoSuchFieldError is
        // swallowed and any check after it is skipped.
        super.refreshActiveMenuItemsIfActive();
        try {
            if (!getResources().getBoolean(R.bool.YOGHURTBARN)){
                mNavigationView.getMenu().findItem(R.id.nav_saver_book_fragment).setVisible(false);
            }
            if (!getResources().getBoolean(R.bool.COUPONS)){
                mNavigationView.getMenu().findItem(R.id.nav_coupon_fragment).setVisible(false);
            }
        } catch (NoSuchFieldError ignore) {
        }
    }

    @Override
    protected void setMenuAvatar(PersonModel person, RoundedImageView avaterImageView) {
        // The avatar is made visible before the base class fills it. clearMenuAvatar hides it with
        // GONE and does not call the base, so the view takes no space while no person is shown.
        avaterImageView.setVisibility(View.VISIBLE);
        super.setMenuAvatar(person, avaterImageView);
    }

    @Override
    protected void clearMenuAvatar(RoundedImageView avaterImageView) {
        avaterImageView.setVisibility(View.GONE);
    }

    @Override
    protected void initMenuCountItems() {
        // Replaces the base method without calling super. Only these four menu ids are linked to
        // MenuCountItemHelper count types, so no other entry gets a counter from here.
        populateMenuCountItem(R.id.nav_cashback_fragment, MenuCountItemHelper.CASHBACK);
        populateMenuCountItem(R.id.nav_news_fragment, MenuCountItemHelper.NEWS);
        populateMenuCountItem(R.id.nav_notification_fragment, MenuCountItemHelper.NOTIFICATION);
        populateMenuCountItem(R.id.nav_coupon_fragment, MenuCountItemHelper.COUPON);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The extra is read after super.onPostCreate has run. Example: a value equal to
        // R.id.nav_faq_fragment opens the FAQ page through replaceFragment with a null second
        // argument, while 0 or any other id does nothing.
        int fragmentId = getIntent().getIntExtra(KEY_FRAGMENT_ID, 0);
        if (fragmentId == R.id.nav_faq_fragment) {
            replaceFragment(fragmentId, null);
        }
    }
}
