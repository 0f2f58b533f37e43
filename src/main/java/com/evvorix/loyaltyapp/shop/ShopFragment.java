/*
 * Shows shop products in a tabbed ViewPager with one page per category, together with optional
 * product search suggestions in the action bar and a floating cart button. On a fresh start the
 * categories are loaded through CategoryController; they are also written to the saved-state
 * bundle, so a recreated fragment rebuilds the pager from the bundle without loading them again.
 * mCategoryList is shared with ProductFragmentsAdapter, which creates a grid or list fragment per
 * category depending on a module flag. Typing in the search view queries ProductController, each
 * result set installs a new suggestions adapter, and tapping a suggestion opens the product detail
 * screen.
 */
package com.evvorix.loyaltyapp.shop;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.StylingUtils;

import java.util.ArrayList;

public class ShopFragment extends BaseFragment {

    private static final String TAG = ShopFragment.class.getSimpleName();

    protected ViewPager mViewPager;
    protected ProductFragmentsAdapter mProductFragmentAdapter;
    protected TabLayout mTabLayout;
    /**
     * Category to preselect, read from the host activity's intent; it is cleared once matched, so
     * it applies only to the first successful load.
     */
    protected String mCategoryId = null;
    protected ArrayList<CategoryModel> mCategoryList;
    private static final String CATEGORY_LIST_TAG = "categoryList";
    private static final String VIEW_PAGER_INDEX_TAG = "viewPagerIndex";
    public static final String CATEGORY_ID_TAG = "categoryId";
    private CategoryController mCategoryController;
    protected ProductController mProductController;
    /**
     * Page index restored from saved state; -1 means none, in which case mCategoryId decides the
     * initial page.
     */
    protected int mRestoreViewPagerIndex = -1;
    protected FloatingActionButton mFAB;

    public ShopFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.shop_fragment, container, false);

        // Required so that onCreateOptionsMenu is called and the search item is added.
        setHasOptionsMenu(true);

        mViewPager = layout.findViewById(R.id.la_shop_viewpager);
        mProductFragmentAdapter = new ProductFragmentsAdapter(getChildFragmentManager());

        mTabLayout = layout.findViewById(R.id.la_shop_tab_layout);
        // Only the tabs are hidden when the categories module is off; the pager still has one page
        // per category.
        if (!Modules.getInstance(getActivity()).SHOP_CATEGORIES()) {
            mTabLayout.setVisibility(View.GONE);
        }

        mFAB = layout.findViewById(R.id.la_shop_fab);
        mFAB.setOnClickListener(new onFABClickListener());

        mCategoryController = new CategoryController(getActivity());
        mProductController = new ProductController(getActivity());
        mCategoryId = getActivity().getIntent().getStringExtra(CATEGORY_ID_TAG);

        // Recreation path: categories come from the bundle, so the adapter is attached and the
        // saved page selected immediately, with no load request.
        if (savedInstanceState != null && savedInstanceState.containsKey(CATEGORY_LIST_TAG)) {
            mCategoryList = savedInstanceState.getParcelableArrayList(CATEGORY_LIST_TAG);

            if (savedInstanceState.containsKey(VIEW_PAGER_INDEX_TAG)) {
                mRestoreViewPagerIndex = savedInstanceState.getInt(VIEW_PAGER_INDEX_TAG);
            }

            mViewPager.setAdapter(mProductFragmentAdapter);

            if (mRestoreViewPagerIndex != -1) {
                mViewPager.setCurrentItem(mRestoreViewPagerIndex);
            }

            mTabLayout.setupWithViewPager(mViewPager);
            StylingUtils.updateTabLayoutDefaultTab(getContext(), mTabLayout, mViewPager);
        } else {
            // Fresh path: the adapter starts on an empty list with count 0, and pages appear when
            // onLoadingCompleted fills the list and notifies the adapter.
            mCategoryList = new ArrayList<>();

            mViewPager.setAdapter(mProductFragmentAdapter);

            mCategoryController.loadData(getActivity(), new CategoryControllerListener());
        }

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelableArrayList(CATEGORY_LIST_TAG, mCategoryList);
        // When the pager was never created, the previously restored index is saved again so it is
        // not lost.
        savedInstanceState.putInt(VIEW_PAGER_INDEX_TAG, mViewPager != null ? mViewPager.getCurrentItem() : mRestoreViewPagerIndex);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume so the button reflects the cart after returning from another
        // screen; it is visible only when the count is above zero.
        if (mFAB != null) {
            int count = MenuCountItemHelper.getCount(getContext(), MenuCountItemHelper.ITEMS_IN_CART);
            if (count > 0) {
                mFAB.show();
            } else
                mFAB.hide();
        }
    }

    @Override
    protected void onScreenViewEvent() {
        MeasureFactory.screenView(getContext(), R.string.ga_shop);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Both controllers are stopped here, and each one is null-checked first.
        if (mCategoryController!=null) {
            mCategoryController.stop();
        }

        if (mProductController!=null) {
            mProductController.stop();
        }
    }

    protected class CategoryControllerListener implements CategoryController.CategoryControllerListener {

        @Override
        public void onLoadingFailed(String message) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoadingCompleted(ArrayList<CategoryModel> categoryList) {

            // The list is refilled in place, then notifyDataSetChanged makes the adapter re-read
            // its count, pages and titles.
            mCategoryList.clear();
            mCategoryList.addAll(categoryList);

            mProductFragmentAdapter.notifyDataSetChanged();

            // Tabs are rebuilt from the updated adapter so there is one tab per category.
            mTabLayout.setupWithViewPager(mViewPager);

            // A restored page index takes precedence over the intent's category id. With
            // categories a, b and c and mCategoryId "b", page 1 is selected; clearing the id stops
            // a later load from jumping back to it.
            if (mRestoreViewPagerIndex != -1) {
                mViewPager.setCurrentItem(mRestoreViewPagerIndex);
            } else if (mCategoryId != null) {
                for (int i = 0; i < mCategoryList.size(); i++)
                    if (mCategoryList.get(i).getId().equals(mCategoryId)) {
                        mViewPager.setCurrentItem(i);
                        mCategoryId = null;
                        break;
                    }
            }
            StylingUtils.updateTabLayoutDefaultTab(getContext(), mTabLayout, mViewPager);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Without the search module, only the default menu is built.
        if (!Modules.getInstance(getActivity()).SHOP_SEARCH()) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        inflater.inflate(R.menu.shop_search, menu);
        // Associate searchable configuration with the SearchView

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        mSearch = (SearchView) menuItem.getActionView();
        mSearch.setQueryHint("Zoeken");
        mSearch.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        AutoCompleteTextView searchAutoCompleteTextView = mSearch.findViewById(R.id.search_src_text);
        // The suggestion dropdown appears only from three characters on, while searchQuery still
        // runs on every text change.
        searchAutoCompleteTextView.setThreshold(3);

        mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {


            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, driven by
                // the searchable info set above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change starts a search, and its results arrive in
                // SearchController.onCompleted.
                searchQuery(newText);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    };

    protected SearchView mSearch;

    /**
     * Cursor adapter that draws each row from the product list, using the cursor position as the
     * index; this works because the cursor rows are added in the same order as the list.
     */
    public class SearchAdapter extends CursorAdapter {

        private ArrayList<ProductModel> items;

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Cursor row i corresponds to productList.get(i).
            ProductModel product = items.get(cursor.getPosition());
            text = view.findViewById(R.id.la_shop_search_item);
            text.setText(product.getName());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View retView = inflater.inflate(R.layout.shop_search_item, parent, false);

            text = retView.findViewById(R.id.la_shop_search_item);

            return retView;
        }

        private TextView text;

        SearchAdapter(Context context, Cursor cursor, ArrayList<ProductModel> productList) {
            super(context, cursor, false);
            items = productList;
        }
    }


    protected void searchQuery(String query) {
        // A new SearchController receives each query's results.
        mProductController.searchQuery(new SearchController(), query, null);
   }

    protected class SearchController implements ProductController.SearchControllerListener {

        public SearchController() {
        }

        /**
         * Failures are ignored, and the previous suggestions stay in place.
         */
        @Override
        public void onFailed(String messages) {
        }

        @Override
        public void onCompleted(final ArrayList<ProductModel> productList, String query) {

            // Add search suggestion
            String[] columns = new String[] { BaseColumns._ID, "text" };
            // The _id column is filled with a running counter, one row per product: three products
            // give ids 0, 1 and 2 with their names in "text".
            MatrixCursor myCursor = new MatrixCursor(columns);

            int suggestionCount = 0;
            for (ProductModel product : productList) {
                Object[] rowValues = { suggestionCount, product.getName() };
                myCursor.addRow(rowValues);
                suggestionCount++;
            }
            // A new adapter is set for each result set, bound to this query's productList.
            mSearch.setSuggestionsAdapter(new SearchAdapter(getActivity(), myCursor, productList));

            mSearch.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                 @Override
                    public boolean onSuggestionSelect(int i) {
                        return false;
                    }

                    @Override
                    public boolean onSuggestionClick(int i) {
                        // i is the clicked suggestion's position, which equals the list index
                        // because the rows were added in list order.
                        ProductModel productModel = productList.get(i);
                        Intent productActivity = new Intent(getActivity(), ProductDetailActivity.class);
                        productActivity.putExtra("productId", productModel.getId());
                        startActivity(LinkingFactory.getIntent(getActivity(), productActivity));
                        // The search view is collapsed after the detail screen is started.
                        mSearch.setIconified(true);
                        mSearch.onActionViewCollapsed();

                        return true;

                    }

            });
            mSearch.getSuggestionsAdapter().notifyDataSetChanged();
        }

    }

    /**
     * FragmentStatePagerAdapter that creates page fragments on demand from mCategoryList; count
     * and titles read the same list, so it must be filled before notifyDataSetChanged.
     */
    protected class ProductFragmentsAdapter extends FragmentStatePagerAdapter {

        ProductFragmentsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The SHOP_GRID flag chooses a grid or list fragment, and either receives the category
            // at this position.
            if (Modules.getInstance(getActivity()).SHOP_GRID()) {
                CategoryModel category = mCategoryList.get(position);
                ProductGridFragment productGridFragment = (ProductGridFragment) LinkingFactory.getFragment(getActivity().getApplicationContext(), ProductGridFragment.class);
                productGridFragment.setCategory(category);
                return productGridFragment;
            } else { // list by default
                CategoryModel category = mCategoryList.get(position);
                ProductListFragment productListFragment = (ProductListFragment) LinkingFactory.getFragment(getActivity().getApplicationContext(), ProductListFragment.class);
                productListFragment.setCategory(category);
                return productListFragment;
            }
        }

        @Override
        public int getCount() {
            return mCategoryList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mCategoryList.get(position).getName();
        }

    }

    /**
     * Records the button interaction, then opens the cart screen through LinkingFactory.getIntent.
     */
    protected class onFABClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MeasureFactory.uiInteraction(getActivity(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_shop_fab_cart_button);
            Intent cartActivity = new Intent(getActivity(), CartActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(), cartActivity));
        }
    }
}
