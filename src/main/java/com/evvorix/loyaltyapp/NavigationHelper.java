package com.evvorix.loyaltyapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.cashback.CashbackActivity;
import com.evvorix.loyaltyapp.cashback.CashbackDetailActivity;
import com.evvorix.loyaltyapp.coupons.CouponActivity;
import com.evvorix.loyaltyapp.coupons.CouponDetailActivity;
import com.evvorix.loyaltyapp.faq.FaqRootActivity;
import com.evvorix.loyaltyapp.imagerecognition.ImageRecognitionActivity;
import com.evvorix.loyaltyapp.news.NewsActivity;
import com.evvorix.loyaltyapp.news.NewsDetailActivity;
import com.evvorix.loyaltyapp.notifications.NotificationActivity;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;
import com.evvorix.loyaltyapp.saverbook.SaverBookActivity;
import com.evvorix.loyaltyapp.saverbook.SaverBookDetailActivity;
import com.evvorix.loyaltyapp.shop.OrderActivity;
import com.evvorix.loyaltyapp.shop.ProductDetailActivity;
import com.evvorix.loyaltyapp.shop.ShopActivity;
import com.evvorix.stdlib.AppBrowser;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

import java.util.List;

/**
 * Helps determine how to navigate between Services and provides a number of static convenience methods.
 */
public class NavigationHelper {

    private static final String TAG = "NavigationHelper";

    /**
     * Open a url with the app's own scheme, e.g. from a deep link or a notification.
     * Project specific uris are tried first, after that the known hosts are mapped to internal links.
     *
     * @param contextIn Activity or other context to open url from
     * @param anyServiceUrl the service URL
     * @return true if service URL was opened by the app, false otherwise
     */
     public static boolean openUri(Context contextIn, Uri anyServiceUrl) {
        // Only URIs with the app's configured scheme are handled. Any other scheme, or a null URI,
        // returns false.
        if (anyServiceUrl != null && Config.getInstance(contextIn).URL_SCHEME().equals(anyServiceUrl.getScheme())) {
            String host = anyServiceUrl.getHost();
            List<String> pathSegments = anyServiceUrl.getPathSegments();

            // The application gets the first chance at every host, so a project can override any
            // built-in host below.
            if (openProjectUri(contextIn, host, pathSegments))
                return true;

            if (host == null)
                return false;

            // Hosts with an unsupported path shape break out of the switch and end in false.
            switch (host) {
                case LINK_HOME:
                    return openInternalLink(contextIn, LINK_HOME);
                case LINK_LOGIN:
                    return openInternalLink(contextIn, LINK_LOGIN);
                case LINK_EARN:
                    return openInternalLink(contextIn, LINK_EARN);
                case LINK_SHOP:
                    // Accepted shapes are shop, shop/product/<id> and shop/category/<id>. For
                    // example, shop/product/42 opens LINK_SHOP_PRODUCT with item id "42".
                    if (pathSegments.size() == 0)
                        return openInternalLink(contextIn, LINK_SHOP);
                    else if (pathSegments.size() == 2) {
                        if (pathSegments.get(0).equals("product"))
                            return openInternalLink(contextIn, LINK_SHOP_PRODUCT, pathSegments.get(1));
                        else if (pathSegments.get(0).equals("category"))
                            return openInternalLink(contextIn, LINK_SHOP_CATEGORY, pathSegments.get(1));
                    }
                    break;
                case LINK_PAYMENT:
                    return openInternalLink(contextIn, LINK_PAYMENT);
                case LINK_SAVERBOOK:
                    return openInternalLink(contextIn, LINK_SAVERBOOK);
                case LINK_COUPONS:
                    return openInternalLink(contextIn, LINK_COUPONS);
                case LINK_NEWS:
                    if (pathSegments.size() == 0) {
                        // The root news case reports true whatever openInternalLink returns.
                        openInternalLink(contextIn, LINK_NEWS);
                        return true;
                    }
                    else if (pathSegments.size() == 1)
                        return openInternalLink(contextIn, LINK_NEWS_DETAIL, pathSegments.get(0));
                    break;
                case LINK_NOTIFICATION:
                    if (pathSegments.size() == 0)
                        return openInternalLink(contextIn, LINK_NOTIFICATION);
                    else if (pathSegments.size() == 2 && pathSegments.get(0).equals("detail"))
                        return openInternalLink(contextIn, LINK_NOTIFICATION_DETAIL, pathSegments.get(1));
                    break;
            }
        }

        return false;
     }

    /**
     * Open an internal link without item id. This method creates back stack.
     *
     * @param contextIn context to open link from
     * @param internalLinkType {@link #LINK_HOME} etc
     * @return true if internalLinkType could be opened, false otherwise
     */
    public static boolean openInternalLink(Context contextIn, String internalLinkType) {
        return openInternalLink(contextIn, internalLinkType, null, true);
    }

    /**
     * Open an internal link.
     *
     * @param contextIn context to open link from
     * @param internalLinkType {@link #LINK_HOME} etc
     * @param shouldCreateBackstack true if back stack should be created
     * @return true if internalLinkType could be opened, false otherwise
     */
    public static boolean openInternalLink(Context contextIn, String internalLinkType, boolean shouldCreateBackstack) {
        return openInternalLink(contextIn, internalLinkType, null, shouldCreateBackstack);
    }

     /**
      * Open an internal link. This method creates back stack.
      *
      * @param contextIn context to open link from
      * @param internalLinkType {@link #LINK_HOME} etc
      * @param itemId id of item opened by internalLinkType, null if the link type is a simple root link type,
      *               see {@link #openInternalLink(Context, String)}
      * @return true if internalLinkType could be opened, false otherwise
      */
     public static boolean openInternalLink(Context contextIn, String internalLinkType, String itemId) {
         return openInternalLink(contextIn, internalLinkType, itemId, true);
     }

    /**
     * Open an internal link.
     *
     * When a back stack is created, the home screen is put below all intents built by the handler
     * (unless the link itself opens home). Without back stack only the last built intent is started.
     * A {@link NoActionIntent} stops further processing.
     *
     * @param contextIn context to open link from
     * @param internalLinkType {@link #LINK_HOME} etc
     * @param itemId id of item opened by internalLinkType, null if the link type is a simple root link type,
     *               see {@link #openInternalLink(Context, String)}
     * @param shouldCreateBackStack true if back stack should be created
     * @return true if internalLinkType could be opened, false otherwise
     */
    public static boolean openInternalLink(Context contextIn, String internalLinkType, String itemId, boolean shouldCreateBackStack) {
        // Null is rejected here as well, because the string switch in getInternalLinkHandler
        // cannot take null.
        if (TextUtils.isEmpty(internalLinkType))
            return false;

        // Project handlers are looked up first, so an application can replace the handler for any
        // built-in type.
        OpenInternalLinkHandler handler = getProjectInternalLinkHandler(contextIn, internalLinkType);
        if (handler == null)
            handler = getInternalLinkHandler(contextIn, internalLinkType);

        if (handler == null) {
            Log.e(TAG, "failed to open internal link, no handler found for internalLinkType: " + internalLinkType);
            return false;
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(contextIn);
        // Home goes at the bottom so Back from the target lands on home. It is skipped for the
        // home link so home is not stacked twice.
        if (shouldCreateBackStack && !LINK_HOME.equals(internalLinkType))
            stackBuilder.addNextIntent(LinkingFactory.getIntent(contextIn, new Intent(contextIn, HomeActivity.class)));

        // A null or empty result drops the home intent already added, and nothing is started.
        Intent[] intents = handler.buildIntents(contextIn, itemId);
        if (intents == null || intents.length == 0)
            return false;

        if (shouldCreateBackStack) {
            for (Intent intent : intents) {
                stackBuilder.addNextIntent(LinkingFactory.getIntent(contextIn, intent));
                // A NoActionIntent reports success but returns before startActivities, so none of
                // the intents added so far is started.
                if (intent instanceof NoActionIntent)
                    return true;
            }

            try {
                stackBuilder.startActivities();
            } catch (ActivityNotFoundException e) {
                return false;
            }
        } else {
            // Only the last intent is checked for NoActionIntent. For news detail, [NewsActivity,
            // NewsDetailActivity] starts just NewsDetailActivity.
            if (intents[intents.length - 1] instanceof NoActionIntent)
                return true;

            // only the last intent is started, without back stack
            try {
                contextIn.startActivity(LinkingFactory.getIntent(contextIn, intents[intents.length - 1]));
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * The switch in openUri matches only home, login, earn, shop, payment, saverbook, coupons,
     * news and notification as URI hosts. Dotted types and the others are reached through
     * openInternalLink.
     */
    public static final String LINK_HOME = "home";

    public static final String LINK_LOGIN = "login";

    public static final String LINK_EARN = "earn";
    public static final String LINK_EARN_PAGE = "earn.page";

    public static final String LINK_SHOP = "shop";
    public static final String LINK_SHOP_CATEGORY = "shop.category";
    public static final String LINK_SHOP_PRODUCT = "shop.product";

    public static final String LINK_PAYMENT = "payment";

    public static final String LINK_SAVERBOOK = "saverbook";
    public static final String LINK_SAVERBOOK_DETAIL = "saverbook.detail";

    public static final String LINK_COUPONS = "coupons";

    public static final String LINK_COUPON = "coupon";

    public static final String LINK_CASHBACK = "cashback";

    public static final String LINK_IMAGERECO = "imagereco";

    public static final String LINK_NOTIFICATION = "notification";
    public static final String LINK_NOTIFICATION_DETAIL = "notification.detail";

    public static final String LINK_EXTERNAL_LINK = "external.link";

    public static final String LINK_FAQ = "faq";

    public static final String LINK_NEWS = "news";
    public static final String LINK_NEWS_DETAIL = "news.detail";


    /**
     * Returns a handler for internal link type.
     *
     * @param contextIn needed to determine whether an optional module is enabled
     * @param internalLinkType {@link #LINK_HOME} etc
     * @return construct to open the internal link specified by internalLinkType or null if type is not an internal link
     */
    private static OpenInternalLinkHandler getInternalLinkHandler(Context contextIn, String internalLinkType) {
        // A module-gated type whose module is disabled breaks to null, and openInternalLink then
        // logs the failure and returns false.
        switch (internalLinkType) {
            case LINK_FAQ:
                return new SimpleOpenHandler(FaqRootActivity.class);
            case LINK_HOME:
                return new SimpleOpenHandler(HomeActivity.class);
            case LINK_LOGIN:
                return new SimpleOpenHandler(RegisterActivity.class);
            case LINK_EARN:
            // Both earn types open the same screen, and any item id is ignored.
            case LINK_EARN_PAGE:
                return new SimpleOpenHandler(EarnActivity.class);
            case LINK_SHOP:
                return new SimpleOpenHandler(ShopActivity.class);
            case LINK_SHOP_PRODUCT:
                // Shop is built as the parent, so Back from a product detail returns to the shop
                // list.
                return new SimpleDetailActivityOpenHandler(ProductDetailActivity.class, ShopActivity.class, ProductDetailActivity.PRODUCT_ID_TAG);
            case LINK_PAYMENT:
                return new ContinuePaymentHandler();
            case LINK_SHOP_CATEGORY:
                // A category needs an id, and ShopActivity receives it as "categoryId" with no
                // parent below it.
                return new SimpleDetailActivityOpenHandler(ShopActivity.class, "categoryId");
            case LINK_NEWS:
            // One handler serves both types; whether an item id is present decides between list
            // and detail.
            case LINK_NEWS_DETAIL:
                return new OpenNewsHandler();
            case LINK_COUPON:
                if (Modules.getInstance(contextIn).COUPONS())
                    return new SimpleDetailActivityOpenHandler(CouponDetailActivity.class, "couponId");
                break;
            case LINK_COUPONS:
                if (Modules.getInstance(contextIn).COUPONS())
                    return new SimpleOpenHandler(CouponActivity.class);
                break;
            case LINK_CASHBACK:
                if (Modules.getInstance(contextIn).CASHBACK())
                    return new OpenCashbackHandler();
                break;
            case LINK_SAVERBOOK:
                if (Modules.getInstance(contextIn).SAVER_BOOK())
                    return new SimpleOpenHandler(SaverBookActivity.class);
                break;
            case LINK_SAVERBOOK_DETAIL:
                if (Modules.getInstance(contextIn).SAVER_BOOK())
                    return new SimpleDetailActivityOpenHandler(SaverBookDetailActivity.class, "SaverBookIdTag");
                break;
            case LINK_NOTIFICATION:
                return new SimpleOpenHandler(NotificationActivity.class);
            case LINK_NOTIFICATION_DETAIL:
                return new SimpleDetailActivityOpenHandler(NotificationDetailActivity.class, "notificationId");
            case LINK_EXTERNAL_LINK:
                return new OpenExternalLinkHandler();
            case LINK_IMAGERECO:
                return new SimpleOpenHandler(ImageRecognitionActivity.class);
        }

        return null;
    }

    /**
     * Returns a handler for handling any project specific internal link type.
     *
     * @param contextIn used to get a reference to project application
     * @param internalLinkType {@link #LINK_HOME} etc
     * @return a handler if internalLinkType is a project specific internal link type, null otherwise
     */
    protected static OpenInternalLinkHandler getProjectInternalLinkHandler(Context contextIn, String internalLinkType) {
        try {
            // An application that is not a LoyaltyAppApplication has no project handlers, so the
            // built-in ones are used.
            return ((LoyaltyAppApplication)contextIn.getApplicationContext()).getInternalLinkHandler(internalLinkType);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Returns whether uri can be opened as a project specific one.
     *
     * @param contextIn used to get a reference to project application
     * @param exposedUriHost host parameter extracted from the uri
     * @param pathSegments pathSegments extracted from the uri
     * @return true if application-specific uri could be opened, false otherwise
     */
    protected static boolean openProjectUri(Context contextIn, String exposedUriHost, List<String> pathSegments) {
        try {
            // An application that is not a LoyaltyAppApplication handles no project URIs, and
            // openUri falls back to its own host mapping.
            return ((LoyaltyAppApplication) contextIn.getApplicationContext()).openProjectUri(exposedUriHost, pathSegments);
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Handler to opens loyaltyapp screen for optionally provided item id for a particular link of type {@link #LINK_HOME} etc.
     */
    public interface OpenInternalLinkHandler {
        /**
         * Build client specific intents for opening an internal loyaltyapp url such as e.g. {@link #LINK_HOME} etc.
         * Can also build a @{@link NoActionIntent} if the {@link NavigationHelper} should quietly stop further processing (e.g. when user is not logged in).
         *
         * @param context context to open intent from
         * @param itemId id of item opened by internal loyaltyapp url, null if there is none
         * @return built intents
         */
        Intent[] buildIntents(Context context, String itemId);
    }

    /**
     * This marker is recognised only by instanceof in openInternalLink, so a handler can end
     * processing with success without starting anything.
     */
    public final static class NoActionIntent extends Intent {}

    /**
     * Handler that continues payment with active order.
     */
    protected static class ContinuePaymentHandler implements OpenInternalLinkHandler {
        @Override
        public Intent[] buildIntents(Context context, String itemId) {
            Intent intent = new Intent(context, OrderActivity.class);
            intent.putExtra("continuePayment", true);
            return new Intent[] {intent};
        }
    }

    /**
     * Opens a single activity, ignoring the item id.
     */
    public static class SimpleOpenHandler implements OpenInternalLinkHandler {
        public SimpleOpenHandler(Class<? extends BaseActivity> openClass) {
            mClass = openClass;
        }

        @Override
        public Intent[] buildIntents(Context context, String itemId) {
            // The item id is ignored, so a link with an id opens the same single screen.
            return new Intent[] {new Intent(context, mClass)};
        }

        private Class<? extends BaseActivity> mClass;
    }

    /**
     * Opens a detail for which only the id is known from last-d link.
     */
    public static class SimpleDetailActivityOpenHandler implements OpenInternalLinkHandler {
        public SimpleDetailActivityOpenHandler(Class<? extends BaseActivity> detailClass, String idTag) {
            mOpenClass = detailClass;
            mItemTag = idTag;
        }

        /**
         * Use if open activity for handler needs parent.
         *
         * @param openClass open class
         * @param parent parent
         * @param idTag id tag
         */
        @SuppressWarnings("WeakerAccess")
        public SimpleDetailActivityOpenHandler(Class<? extends BaseActivity> openClass, Class<? extends BaseActivity> parent, String idTag) {
            mOpenClass = openClass;
            mParentClass = parent;
            mItemTag = idTag;
        }

        @Override
        public Intent[] buildIntents(Context context, String itemId) {
            // Without an id there is nothing to show, and the null result makes openInternalLink
            // return false.
            if (TextUtils.isEmpty(itemId))
                return null;

            Intent detailIntent = new Intent(context, mOpenClass);
            detailIntent.putExtra(mItemTag, itemId);

            // The parent comes first so it sits below the detail on the back stack.
            if (mParentClass != null)
                return new Intent[] {new Intent(context, mParentClass), detailIntent};

            return new Intent[] {detailIntent};
        }

        private Class<? extends BaseActivity> mOpenClass;

        private Class<? extends BaseActivity> mParentClass;

        private String mItemTag;
    }

    /**
     * Opens news depending on whether an id was passed (will open detail) or not.
     */
    protected static class OpenNewsHandler implements OpenInternalLinkHandler {
        protected OpenNewsHandler() {}

        @Override
        public Intent[] buildIntents(Context context, String itemId) {
            Intent rootIntent = new Intent(context, NewsActivity.class);

            if (TextUtils.isEmpty(itemId))
                return new Intent[] {rootIntent};

            Intent detailIntent = new Intent(context, NewsDetailActivity.class);
            detailIntent.putExtra("newsItemIdTag", itemId);
            return new Intent[] {rootIntent, detailIntent};
        }
    }

    /**
     * Opens the app browser for non-empty link items.
     */
    protected static class OpenExternalLinkHandler implements OpenInternalLinkHandler {

        protected OpenExternalLinkHandler() {}

        @Override
        public Intent[] buildIntents(Context context, String itemId) {
            if (TextUtils.isEmpty(itemId))
                return null;

            // The current auth token is handed to the browser. A null intent results in false.
            Intent intent = AppBrowser.intentForAppBrowser(itemId, context, Account.getAuthToken(context));
            if (intent != null)
                return new Intent[] {intent};

            return null;
        }
    }

    /**
     * Opens cashback list, or a detail for which the id is known from last-d link.
     */
    protected static class OpenCashbackHandler implements OpenInternalLinkHandler {
        protected OpenCashbackHandler() {}

        @Override
        public Intent[] buildIntents(Context context, String itemId) {
            // A cashback detail is opened without the list as its parent.
            if (TextUtils.isEmpty(itemId))
                return new Intent[] {new Intent(context, CashbackActivity.class)};

            Intent detailIntent = new Intent(context, CashbackDetailActivity.class);
            detailIntent.putExtra("cashbackId", itemId);

            return new Intent[] {detailIntent};
        }
    }

    /**
     * Always opens create account activity.
     */
    public static class OpenCreateAccountHandler implements OpenInternalLinkHandler {
        @Override
        public Intent[] buildIntents(Context context, String itemId) {
            Intent intent = new Intent(context, RegisterActivity.class);
            intent.putExtra("showSignUp", true);
            return new Intent[] {intent};
        }
    }
}
