/*
 * Assortment screen that fetches brands once through a controller and opens a tapped brand's URL
 * in the in-app browser, passing along the account token.
 */
package com.evvorix.eurosparen.assortment.view;

import com.evvorix.fcframework.assortment.AssortmentController;
import com.evvorix.fcframework.assortment.model.AssortmentBrandModel;
import com.evvorix.fcframework.assortment.model.AssortmentModel;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.AppBrowser;

public class AssortmentCategoryFragment extends com.evvorix.fcframework.assortment.view.AssortmentCategoryFragment {

    @Override
    public void onClick(AssortmentModel model) {
        // Taps on any model other than a brand are ignored.
        if (model instanceof AssortmentBrandModel) {
            AppBrowser.launchAppBrowser(((AssortmentBrandModel) model).getBrandUrl(), getContext(), Account.getAuthToken(getContext()));
            return;
        }
    }

    @Override
    protected void loadAssortment() {
        // Brands load once per start; later calls do nothing while mController is set.
        if (mController == null) {
            mController = new AssortmentController();
            mController.getBrands(new AsyncAssortmentWorker(), getContext());
        }
    }
}
