package com.evvorix.loyaltyapp;

import android.content.Context;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.facebook.FacebookSdk;
import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.AppBrowser;
import com.evvorix.stdlib.BaseApplication;

import java.util.List;

/**
 * App-wide hooks for the base application. The Facebook SDK is set up here, links open in the app
 * browser, and the extension points default to no-ops.
 */
public class LoyaltyAppApplication extends BaseApplication{

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialized only when the Facebook module is on. LoginFragment uses the SDK under the
        // same check.
        if (Modules.getInstance(this).FACEBOOK()){
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
    }

    @Override
    public void logout() {
        Account.logout(this);
    }

    @Override
    public void HtmlTextViewLinkClicked(Context context, URLSpan urlSpan) {
        String url = urlSpan.getURL();
        // Empty URLs and a null context are ignored. The user's auth token is handed to the in-app
        // browser.
        if( !TextUtils.isEmpty(url) && context != null) {
            AppBrowser.launchAppBrowser(url, context, Account.getAuthToken(context));
        }
    }

    public NavigationHelper.OpenInternalLinkHandler getInternalLinkHandler(String scheme) {
        // Returns null, so no internal link handler is provided for any scheme.
        return null;
    }

    @Override
    public String[] getOverridablePackageNames() {
        return new String[] { "com.evvorix.stdlib", "com.evvorix.loyaltyapp" };
    }

    public void onLogout() {
        //add other items here that needs to be handled on logout
    }

    /**
     * override this method to support a project uri specific to the app
     * @return if the uri was handled
     */
    public boolean openProjectUri(String projectName, List<String> fullPath) {
        // false means the uri was not handled.
        return false;
    }
}
