/*
 * Callers get the screen through intentForAppBrowser or launchAppBrowser, which pack the url and
 * token as extras. onCreate reads those extras back and loads the page once, adding the Auth-Token
 * header only when a token is present. When the activity is recreated, onCreate restores the
 * WebView's saved state instead of loading the url again. Back moves through the WebView history
 * before leaving, and the up arrow closes the screen.
 */
package com.evvorix.stdlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app browser: shows a web page in a WebView inside the app. When the user is logged in,
 * the page is asked for with the user's token in the Auth-Token header, so pages of the loyalty
 * back end open for that user.
 */
public class AppBrowser extends BaseActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_AUTH_TOKEN = "authToken";

    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * The intent that opens url in the app browser, or null when there is no url.
     */
    public static Intent intentForAppBrowser(String url, Context context, String authToken) {
        // An empty url or a null context gives null, and launchAppBrowser then starts nothing.
        if (TextUtils.isEmpty(url) || context == null) return null;
        Intent intent = new Intent(context, AppBrowser.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_AUTH_TOKEN, authToken);
        // Starting an activity from a context that is not an Activity, such as the Application,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The caller receives whatever LinkingFactory.getIntent returns for this intent.
        return LinkingFactory.getIntent(context, intent);
    }

    public static void launchAppBrowser(String url, Context context, String authToken) {
        Intent intent = intentForAppBrowser(url, context, authToken);
        if (intent != null) {
            // context cannot be null here, because a null context already made the intent null.
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.std_app_browser);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
        }

        mProgressBar = findViewById(R.id.std_app_browser_progress);
        mWebView = findViewById(R.id.std_app_browser_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // The progress bar is shown when each page starts loading and hidden when it finishes.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
                // The action bar keeps its previous title when the loaded page has no title of its
                // own.
                if (getSupportActionBar() != null && !TextUtils.isEmpty(view.getTitle())) {
                    getSupportActionBar().setTitle(view.getTitle());
                }
            }
        });

        // After a rotation or process restore, the saved history replaces loading the intent's
        // url.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            String url = getIntent().getStringExtra(EXTRA_URL);
            if (TextUtils.isEmpty(url)) {
                finish();
                // Without this return, loadUrl would run with an empty url on a finishing
                // activity.
                return;
            }
            String authToken = getIntent().getStringExtra(EXTRA_AUTH_TOKEN);
            Map<String, String> headers = new HashMap<>();
            // A missing or empty token leaves the header map empty, so the page is requested
            // without Auth-Token.
            if (!TextUtils.isEmpty(authToken)) {
                headers.put("Auth-Token", authToken);
            }
            mWebView.loadUrl(url, headers);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saves the history that restoreState in onCreate reads back.
        mWebView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
