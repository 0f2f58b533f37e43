/*
 * Builds one AssortmentFlavorFragment per flavor of a category up front and serves them to a
 * ViewPager in list order, with each flavor's name as the tab title. A null category yields an
 * adapter with no pages.
 */
package com.evvorix.fcframework.assortment.view;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evvorix.fcframework.assortment.model.AssortmentCategoryModel;
import com.evvorix.fcframework.assortment.model.AssortmentFlavorModel;

import java.util.ArrayList;

public class AssortmentFlavorPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<AssortmentFlavorFragment> mFlavors;

    public AssortmentFlavorPagerAdapter(FragmentManager fm, AssortmentCategoryModel model) {
        super(fm);
        mFlavors = new ArrayList<>();

        if (model != null)
            initFragmentPages(model);
    }

    private void initFragmentPages(AssortmentCategoryModel model) {
        // Each fragment gets the flavor plus the category's name and friendly URL, which it later
        // uses for tagging and the info link.
        for (AssortmentFlavorModel flavor : model.getFlavors()) {
            AssortmentFlavorFragment item = new AssortmentFlavorFragment();
            item.setDataModel(flavor);
            item.setName(model.getName());
            item.setFriendlyUrl(model.getFriendlyUrl());
            mFlavors.add(item);
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Returns the prebuilt instance; the FragmentManager may instead reuse fragments it
        // restored, which then hold their data from saved state.
        return mFlavors.get(position);
    }

    @Override
    public int getCount() {
        return mFlavors.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFlavors.get(position).getTitle();
    }
}
