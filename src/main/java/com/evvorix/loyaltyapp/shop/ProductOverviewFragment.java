/*
 * Extends the base fragment only so that its screen-view hook does nothing.
 */
package com.evvorix.loyaltyapp.shop;

import com.evvorix.stdlib.BaseFragment;

public class ProductOverviewFragment extends BaseFragment {
    @Override
    protected void onScreenViewEvent() {
        // no implementation
    }
}
