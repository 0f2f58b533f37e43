/*
 * Shows a partner's terms as HTML in a WebView, with a progress bar visible until they arrive.
 * onCreate sets up the toolbar and works out the partner id from saved state or the launching
 * intent. It then asks a PartnerController to load the partner detail and passes an inner handler.
 * Each handler callback hides the progress bar, then either renders the terms through formatHTML
 * or shows a toast. The id is written back on save, so a recreated activity reloads the same
 * partner.
 */
package com.evvorix.loyaltyapp.shop;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.StylingUtils;

import java.util.HashMap;
import java.util.Map;

public class PartnerTermsActivity extends BaseActivity {

    private static final String TAG = "PartnerTermsActivity";

    protected String mPartnerId;

    protected PartnerController mPartnerController;

    protected ProgressBar mProgressBar;
    protected WebView mWebView;

    protected Typeface mTitleTypeface;

    protected String mHtmlTypeface;
    protected String mHtmlColor;
    protected Integer mHtmlFontSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shop_terms_activity);

        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        this.setSupportActionBar(toolbar);

        mProgressBar = findViewById(R.id.la_shop_terms_progress_bar);
        mWebView = findViewById(R.id.la_shop_terms_webview);
        // Sets the default text encoding of the WebView; the load call in the handler also names
        // utf-8.
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        StylingUtils.styleHomeAsUpIndicator(actionBar, this);
        // A non-null mTitleTypeface is applied to the whole title through one span from 0 to its
        // length; otherwise the plain string resource is used.
        if (mTitleTypeface != null) {
            SpannableString actionBarTitle = new SpannableString(getString(R.string.la_shop_partner_terms_label));
            actionBarTitle.setSpan(new CustomTypefaceSpan("", mTitleTypeface), 0, actionBarTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(actionBarTitle);
        } else {
            actionBar.setTitle(getString(R.string.la_shop_partner_terms_label));
        }

        // Saved state takes priority over the intent extra, so a recreated activity keeps its id;
        // onSaveInstanceState stores it under this same key.
        if (savedInstanceState != null && savedInstanceState.containsKey("partnerId"))
            mPartnerId = savedInstanceState.getString("partnerId");
        else
            mPartnerId = this.getIntent().getStringExtra("partnerId");

        // A missing id is only logged; the load below still runs with null.
        if (mPartnerId == null) {
            Log.e(TAG, "no partnerId set");
        }

        mPartnerController = new PartnerController(this);
        // The handler updates mProgressBar and mWebView, so both views must be bound before this
        // call.
        mPartnerController.loadPartnerDetail(new PartnerControllerHandler(), mPartnerId);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("partnerId", mPartnerId);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new map is built on each resume, so every return to the screen reports another screen
        // view with these fixed values.
        Map<String, String> gaParams = new HashMap<>();

        // add screen variables
        gaParams.put("screenCategory1", "Eurosparen");
        gaParams.put("screenCategory2", "Spaarshop");
        gaParams.put("screenCategory3", "PartnerVoorwaarden");

        // add content variables
        // mother subcategory
        gaParams.put("contentValue1", "Spaarshop");

        // grand-mother category
        gaParams.put("contentValue2", "Partner");

        MeasureFactory.screenView(this, R.string.ga_shop_partner_agreements, gaParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPartnerController.stop();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Callbacks for the partner-detail load; only the success path reveals the WebView.
     */
    protected class PartnerControllerHandler implements PartnerController.LoadPartnerControllerListener {

        @Override
        public void onLoadingCompleted(PartnerModel result) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.VISIBLE);

            mWebView.loadDataWithBaseURL(null, formatHTML(result.getTerms()), "text/html", "utf-8", null);
        }

        @Override
        public void onLoadingFailed(String msg) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(PartnerTermsActivity.this, msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onNoConnection() {
            mProgressBar.setVisibility(View.INVISIBLE);
            // A lost connection shows a fixed localized timeout text instead of a server message.
            Toast.makeText(PartnerTermsActivity.this, R.string.la_error_the_request_timed_out, Toast.LENGTH_LONG).show();
        }
    }

    protected String formatHTML(String html) {

        StringBuilder sb = new StringBuilder();

        sb.append("<html><head>");

        if (mHtmlColor != null & mHtmlTypeface != null && mHtmlFontSize != null) {
            sb.append("<style> @font-face {font-family: font; src: url('file:///android_asset/").append(mHtmlTypeface).append("')} ");
            sb.append("body {font-family:'font'; font-size:").append(mHtmlFontSize).append("; color:").append(mHtmlColor).append(";}");
            sb.append("</style>");
        }

        sb.append("</head><body>");
        sb.append(html);
        sb.append("</body></html>");

        return sb.toString();
    }

}
