/*
 * Shows the user's orders as pages in a ViewPager, with an optional TabLayout above it.
 * onCreateView first builds a list of page descriptors and then hands it to a
 * FragmentPagerAdapter, which creates each page's fragment from a descriptor. A module flag
 * decides the pages: either one "all" page with the tabs hidden, or a vouchers page followed by a
 * products page. While the fragment is resumed it registers a back-press listener with
 * HomeActivity. That listener moves back one page at a time and leaves the screen only from the
 * first page.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.HomeActivity;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

import java.util.ArrayList;

public class OrderOverviewFragment extends BaseFragment {
    protected ViewPager mViewPager;
    protected PagerAdapter mPagerAdapter;
    protected TabLayout mTabLayout;

    private ArrayList<FragmentDescriptor> mFragmentDescriptorList;

    /**
     * Values stored under the "type" key in each page's arguments, for OrderOverviewListFragment
     * to read.
     */
    protected static String ALL_TAG = "all";
    protected static String PRODUCT_TAG = "products";
    protected static String VOUCHER_TAG = "vouchers";


    /**
     * Describes one page: the fragment class to create, the arguments to give it and the tab
     * title.
     */
    private static class FragmentDescriptor  {

        private Bundle mArgs;
        private Class<? extends BaseFragment> mClass;
        private CharSequence mPageTitle;

        FragmentDescriptor(Class<? extends BaseFragment> class_, Bundle args, CharSequence pageTitle) {
            this.mClass = class_;
            this.mArgs = args;
            this.mPageTitle = pageTitle;
        }

    }

    @Override
    protected void onScreenViewEvent() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shop_order_overview_fragment, container, false);

        // Must run before the adapter is attached, because getCount and getItem read
        // mFragmentDescriptorList.
        initFragmentDescriptors();
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());

        mViewPager = (ViewPager) rootView.findViewById(R.id.la_shop_order_overview_viewpager);
        mViewPager.setAdapter(mPagerAdapter);

        mTabLayout = (TabLayout) rootView.findViewById(R.id.la_shop_order_overview_tab_layout);
        // Builds one tab for each adapter page, titled with getPageTitle, and keeps the selected
        // tab and the page in step.
        mTabLayout.setupWithViewPager(mViewPager);

        // Without categories there is a single untitled page, so the tab bar is hidden rather than
        // shown with one empty tab.
        if(!Modules.getInstance(this.getContext()).SHOP_ORDER_OVERVIEW_CATEGORIES())
            mTabLayout.setVisibility(View.GONE);

        StylingUtils.updateTabLayoutDefaultTab(this.getContext(), mTabLayout, mViewPager);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so the listener is registered only while this
        // fragment is in the foreground.
        addOnBackPressedListener();

    }

    @Override
    public void onPause() {
        super.onPause();
        removeOnBackPressedListener();
    }

    protected void addOnBackPressedListener() {
        FragmentActivity activity = getActivity();
        // Back handling is routed here only when the host is HomeActivity; in any other activity
        // nothing is registered.
        if (activity != null && activity instanceof HomeActivity) {
            ((HomeActivity)activity).setOnBackPressedListener(new OnBackPressedListener());
        }
    }

    protected void removeOnBackPressedListener() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof HomeActivity) {
            ((HomeActivity)activity).removeOnBackPressedListener();
        }
    }

    protected void initFragmentDescriptors() {
        mFragmentDescriptorList = new ArrayList<>();


        // The same flag as in onCreateView, so the number of pages matches whether the tabs are
        // shown.
        if(!Modules.getInstance(this.getContext()).SHOP_ORDER_OVERVIEW_CATEGORIES()) {
            Bundle bundle1 = new Bundle();
            bundle1.putString("type", ALL_TAG);

            mFragmentDescriptorList.add(new FragmentDescriptor(OrderOverviewListFragment.class, bundle1, ""));
        } else {

            Bundle bundle1 = new Bundle();
            bundle1.putString("type", VOUCHER_TAG);

            // With categories, vouchers is page 0 and products is page 1; this order decides which
            // page back navigation returns to.
            mFragmentDescriptorList.add(new FragmentDescriptor(OrderOverviewListFragment.class, bundle1,
                    getString(R.string.la_shop_order_overview_vouchers)));

            Bundle bundle2 = new Bundle();
            bundle2.putString("type", PRODUCT_TAG);

            mFragmentDescriptorList.add(new FragmentDescriptor(OrderOverviewListFragment.class, bundle2,
                    getString(R.string.la_shop_order_overview_products)));
        }
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for a page it does not already hold, so each
            // descriptor is normally turned into a fragment once per position.
            FragmentDescriptor descriptor = mFragmentDescriptorList.get(position);
            Fragment fragment = LinkingFactory.getFragment(getActivity(), descriptor.mClass);
            // The descriptor's Bundle is passed as it is, so the list fragment receives the "type"
            // value set in initFragmentDescriptors.
            fragment.setArguments(descriptor.mArgs);
            return fragment;
        }


        @Override
        public int getCount() {
            return mFragmentDescriptorList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentDescriptorList.get(position).mPageTitle;
        }

    }

    protected class OnBackPressedListener implements HomeActivity.OnBackPressedListener {
        @Override
        public void onBackPressed() {
            // On page 0 the back press leaves the screen; on page 1 it moves to page 0. For
            // example, from products (1) the view animates to vouchers (0), and a second press
            // then leaves.
            if (mViewPager.getCurrentItem() == 0) {
                // The listener is removed before the press is forwarded, so this fragment stops
                // intercepting back presses as it is being left.
                removeOnBackPressedListener();
                getActivity().onBackPressed();
            }
            else {
                int pos = mViewPager.getCurrentItem() - 1;
                mViewPager.setCurrentItem(pos, true);
            }
        }
    }
}
