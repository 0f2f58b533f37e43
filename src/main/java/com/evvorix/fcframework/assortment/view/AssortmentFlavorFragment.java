/*
 * Shows one flavor of a category: its large image, package sizes built in code, and an options
 * item that opens an info page in the in-app browser. The pager adapter fills the flavor model,
 * category name and category friendly URL through setters right after construction.
 * onSaveInstanceState stores all three and onCreate reads them back, so a recreated fragment has
 * the same data. onCreateView and the tagging both read mDataModel, so it has to be set or
 * restored before the view is created.
 */
package com.evvorix.fcframework.assortment.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.assortment.AssortmentUtils;
import com.evvorix.fcframework.assortment.model.AssortmentFlavorModel;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.AppBrowser;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.HashMap;

public class AssortmentFlavorFragment extends BaseFragment {

    private static final String TAG = AssortmentCategoryFragment.class.getSimpleName();
    private static final String INSTANCE_STATE = "assortment";
    private static final String INSTANCE_STATE_NAME = "assortment_name";
    private static final String INSTANCE_STATE_FRIENDLY_URL = "assortment_friendly_url";

    private AssortmentFlavorModel mDataModel;
    private String mName;
    private String mFriendlyUrl;

    /**
     * Data arrives through setters, not arguments. mDataModel, mName and mFriendlyUrl are saved in
     * the instance state, so they survive when the system recreates the fragment.
     */
    public AssortmentFlavorFragment() {
    }

    /**
     * Used by the pager for tab titles, so mDataModel must be set before the tab bar is filled.
     */
    public String getTitle() {
        return this.mDataModel.getName();
    }

    public void setDataModel(AssortmentFlavorModel mDataModel) {
        this.mDataModel = mDataModel;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setFriendlyUrl(String friendlyUrl) {
        this.mFriendlyUrl = friendlyUrl;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only after recreation; a fresh fragment already has its fields from the setters.
        if (savedInstanceState != null) {
            mDataModel = savedInstanceState.getParcelable(INSTANCE_STATE);
            mName = savedInstanceState.getString(INSTANCE_STATE_NAME);
            mFriendlyUrl = savedInstanceState.getString(INSTANCE_STATE_FRIENDLY_URL);
        }

        // Lets onOptionsItemSelected receive the info action from the activity's menu.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.assortment_flavor_fragment, container, false);

        NetworkImageView image = myView.findViewById(R.id.assortment_flavor_fragment_big_image);
        image.setImageUrl(mDataModel.getmImageUrl(), RequestManager.getImageLoader(getContext()));

        //Add Packages, generate in code.
        LinearLayout layout = myView.findViewById(R.id.assortment_flavor_fragment_package_container);
        // The package container is filled at runtime by AssortmentUtils from the flavor model.
        AssortmentUtils.generatePackageSizes(layout, mDataModel, getActivity());
        return myView;
    }

    @Override
    protected void onScreenViewEvent() {
        // Tags combine category and flavor names; for example category Pizza and flavor Margherita
        // give productCategory3 "Pizza - Margherita".
        HashMap<String, String> mTaggingData = new HashMap<>();
        mTaggingData.put("screenCategory1", "Producten");
        mTaggingData.put("screenCategory2", mName);
        mTaggingData.put("screenCategory3", mDataModel.getName());
        mTaggingData.put("contentTitle1", mName);
        mTaggingData.put("contentValue1", "Product Info");
        mTaggingData.put("contentValue2", " ");
        mTaggingData.put("contentValue3", mDataModel.getName());
        mTaggingData.put("productCategory1", "FC Products");
        mTaggingData.put("productCategory2", " ");
        mTaggingData.put("productCategory3", mName + " - " + mDataModel.getName());

        MeasureFactory.screenView(getContext(), R.string.ga_assortment_type_name, mTaggingData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the info action is handled here; other items go to the base class.
        if (item.getItemId() == R.id.action_assortment_info) {
            showInfoAssortment();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the reads in onCreate, so the keys must match there.
        outState.putParcelable(INSTANCE_STATE, mDataModel);
        outState.putString(INSTANCE_STATE_NAME, mName);
        outState.putString(INSTANCE_STATE_FRIENDLY_URL, mFriendlyUrl);
    }

    private void showInfoAssortment() {

        // The address is built from up to three parts, base, category friendly URL and flavor
        // friendly URL, joined by slashes, and each friendly part is skipped when empty. For base
        // B, category c and flavor f the result is B/c/f; with an empty category part it is B/f;
        // with both empty it is just B.
        String baseRequestUrl = getString(R.string.ASSORTMENT_INFO_URL);
        if (!TextUtils.isEmpty(mFriendlyUrl))
            baseRequestUrl += "/" + mFriendlyUrl;

        String targetUrl = mDataModel.getFriendlyUrl();
        String url = !TextUtils.isEmpty(targetUrl) ? baseRequestUrl + "/" + targetUrl : baseRequestUrl;
        // The account's auth token is passed along with the URL to the app browser.
        AppBrowser.launchAppBrowser(url, getContext(), Account.getAuthToken(this.getContext()));
    }

}
