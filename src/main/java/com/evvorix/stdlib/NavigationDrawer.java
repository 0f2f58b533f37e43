/*
 * Hosts a toolbar, a navigation drawer and one content frame whose fragment is chosen by drawer
 * menu item id. Selecting an item replaces the fragment tagged with that id, records its title and
 * closes the drawer. The active id, fragment state and title are saved in the instance state
 * bundle and restored before onPostCreate, which either rebuilds that fragment or loads the home
 * one. Between onStart and onStop, local broadcasts refresh the header or load the home fragment.
 * Subclasses supply fragment classes, login state, header click handling and home loading by
 * overriding the logging defaults.
 */
package com.evvorix.stdlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;

/**
 * This activity provides the skeleton for a Navigation Drawer.
 */
public class NavigationDrawer extends BaseActivity {
    public static final String TAG = "NavigationDrawer";
    /**
     * Action strings for the local broadcast filters registered in onStart.
     */
    public static final String LOAD_HOME_FRAGMENT = "loadHomeFragment";
    public static final String UPDATE_MENU = "updateMenu";
    /**
     * Bundle key under which mHeaderToggle is saved and restored.
     */
    protected static final String HEADER_TOGGLE_TAG = "headerToggleTag";

    protected DrawerLayout mDrawerLayout;
    protected NavigationView mNavigationView;
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * Title of the last selected menu item; replaceFragment reapplies it as the toolbar title, and
     * it is saved under "lastMenuItemTitle".
     */
    protected String mLastMenuItemTitle;
    /**
     * Filled in onRestoreInstanceState and handed to replaceFragment in onPostCreate so the
     * recreated fragment gets its old state.
     */
    protected Fragment.SavedState mSavedFragmentInstanceState;
    protected View mHeaderView;
    /**
     * Forced to false by updateHeader whenever the user is not logged in.
     */
    protected boolean mHeaderToggle = false;

    /**
     * Menu id of the fragment in content_frame, whose tag is this id as a string; -1 means none,
     * which makes onPostCreate load the home fragment.
     */
    protected int mActiveFragmentId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must provide the toolbar, drawer layout, navigation view and content_frame
        // used throughout this class.
        setContentView(R.layout.navigationdrawer);
        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mDrawerLayout = findViewById(R.id.std_drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mNavigationView = findViewById(R.id.std_navigation_view);
        // A null tint list keeps the menu icons' own colors.
        mNavigationView.setItemIconTintList(null);
        // Checks the first item by default, guarded so an empty menu does not throw;
        // checkForExitOnBackPressed treats item 0 as home.
        if(mNavigationView.getMenu().hasVisibleItems()){
            mNavigationView.getMenu().getItem(0).setChecked(true);
        }
        mHeaderView = mNavigationView.inflateHeaderView(R.layout.menu_header_view);
        mHeaderView.setOnClickListener(new HeaderItemClickListener());

        // The toggle draws the drawer icon in the toolbar; adding it as a drawer listener lets the
        // icon follow the drawer's open state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.std_navigation_drawer_open, R.string.std_navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey("fragmentId")) {
                try {
                    mActiveFragmentId = Integer.parseInt(getIntent().getStringExtra("fragmentId"));
                } catch (NumberFormatException e){
                    mActiveFragmentId = -1;
                }
            }
            // Restores the header toggle flag written in onSaveInstanceState.
            if(savedInstanceState.containsKey(HEADER_TOGGLE_TAG)){
                mHeaderToggle = savedInstanceState.getBoolean(HEADER_TOGGLE_TAG);
            }
        }
        else {
            // On first launch an optional "fragmentId" extra holds a decimal string, e.g. "42"
            // gives 42; a non-numeric value falls back to -1 and so to the home fragment.
            if (getIntent() != null && getIntent().hasExtra("fragmentId")) {
                try {
                    mActiveFragmentId = Integer.parseInt(getIntent().getStringExtra("fragmentId"));
                } catch (NumberFormatException e) {
                    mActiveFragmentId = -1;
                }
            }
        }

        setupDrawerContent(mNavigationView);
        initMenuCountItems();
    }

    /**
     * Purpose of this Method is to persist the current fragment on orientation change
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();
        // The fragment's tag is its menu id as a string, so saving the tag lets
        // onRestoreInstanceState parse the id back; nothing but the header flag is saved when the
        // frame is empty.
        Fragment currentFragment = fm.findFragmentById(R.id.content_frame);
        if (currentFragment != null) {
            Fragment.SavedState savedState = getSupportFragmentManager().saveFragmentInstanceState(currentFragment);
            outState.putParcelable("saveFragmentInstanceState", savedState);
            outState.putString("fragmentId", currentFragment.getTag());
            outState.putString("lastMenuItemTitle",mLastMenuItemTitle);
        }
        outState.putBoolean(HEADER_TOGGLE_TAG,mHeaderToggle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Parses the saved tag back to an id, e.g. "42" gives 42; an unparsable tag gives -1. This
        // runs before onPostCreate, which then uses these fields.
        if(state.containsKey("fragmentId")) {
            try {
                mActiveFragmentId = Integer.parseInt(state.getString("fragmentId"));
            } catch (NumberFormatException e){
                mActiveFragmentId = -1;
            }
        }
        if (state.containsKey("saveFragmentInstanceState")) {
            mSavedFragmentInstanceState = state.getParcelable("saveFragmentInstanceState");
        }
        if (state.containsKey("lastMenuItemTitle")) {
            mLastMenuItemTitle =  state.getString("lastMenuItemTitle");
        }
    }

    // Attach listener to react to menu click
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                }
        );
    }

    /**
     * replaceFragment sets the title from mLastMenuItemTitle, which still holds the previous
     * item's title at that point; the setTitle call below then replaces it with this item's title.
     */
    protected void selectDrawerItem(MenuItem menuItem) {
        // Create a new fragment and change the contents based on menu selection
        replaceFragment(menuItem.getItemId(),null);

        // Reports the menu switch to MeasureFactory with the item title as label.
        MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_SWITCH, R.string.ga_action_menu_item,
                getString(R.string.ga_category_menu_android), getString(R.string.ga_action_menu_item),menuItem.getTitle().toString());

        // Highlight the selected item, update the title, and close the drawer
        menuItem.setChecked(true);
        setTitle(menuItem.getTitle());
        mLastMenuItemTitle = menuItem.getTitle().toString();
        mDrawerLayout.closeDrawers();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the header on every start; the receivers are registered only while started, so
        // broadcasts sent while stopped are not handled here.
        updateActiveMenuItems();
        //register for updates
        LocalBroadcastManager.getInstance(this).registerReceiver(MenuUpdatedReceiver, new IntentFilter(UPDATE_MENU));
        LocalBroadcastManager.getInstance(this).registerReceiver(LoadHomeFragmentReceiver, new IntentFilter(LOAD_HOME_FRAGMENT));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MenuUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LoadHomeFragmentReceiver);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Routes titles to the support action bar created from the toolbar in onCreate.
        getSupportActionBar().setTitle(title);
    }

    /**
     * Default only logs; called from onPostCreate when no fragment id is known and from the
     * LOAD_HOME_FRAGMENT broadcast.
     */
    protected void loadHomeFragment() {
        Log.d(TAG,"Implement loadHomeFragment() in subclass");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mActiveFragmentId == -1) {
            loadHomeFragment();
        } else {
            replaceFragment(mActiveFragmentId, mSavedFragmentInstanceState);
        }
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle your other action bar items...
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Overwrite this for the click in the clickable header item.
     */
    protected void headerClick()
    {
        Log.d(TAG,"Implement headerClick() in subclass");
    }

    /**
     * Overwrite this for the click in the clickable header item when logged in.
     */
    protected void headerLoggedInClick()
    {
        Log.d(TAG,"Implement headerLoggedInClick() in subclass");
    }

    /**
     * Returns true when back should leave the activity: item 0 is checked, or the shown fragment's
     * tag is null or equals item 0's id. Otherwise it selects item 0 and returns false, e.g. item
     * 0 id 5 and tag "7" switches to item 5.
     */
    public boolean checkForExitOnBackPressed()
    {
        if(mNavigationView.getMenu().getItem(0).isChecked())
            return true;
        else {
            String tag = getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag();
            if(tag != null && !String.valueOf(mNavigationView.getMenu().getItem(0).getItemId()).equals(tag)) {
                selectDrawerItem(mNavigationView.getMenu().getItem(0));
                return false;
            } else
                return true;
        }
    }

    /**
     * Default shows an empty Fragment; subclasses map menu ids to classes with a public
     * no-argument constructor, which loadFragmentById needs.
     */
    protected Class<?> getFragmentClassById(int menuId)
    {
        Log.d(TAG,"Loading empty fragment, implement this in subclass");
        return Fragment.class;
    }

    protected void replaceFragment(int menuId, Fragment.SavedState savedState)
    {

        // No transaction is started while the activity is finishing.
        if(!this.isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Fragments are tagged with their menu id, so one already present for this id is
            // reused and savedState is then ignored.
            Fragment fragment = fragmentManager.findFragmentByTag(String.valueOf(menuId));
            if (fragment == null) {
                fragment = loadFragmentById(menuId);
                if (savedState != null) {
                    // Initial saved state only takes effect on a fragment not yet added, hence
                    // only on the newly created one.
                    fragment.setInitialSavedState(savedState);
                    // Reset the classloader of the restored state bundle via reflection,
                    // so parcelable classes of this app can be unmarshalled.
                    try {
                        // Walks up to the androidx Fragment class because getDeclaredField only
                        // sees fields declared on that exact class; reflection failures are logged
                        // and the state is used as it is.
                        Class<?> klass = fragment.getClass();
                        while (!klass.equals(Fragment.class)) klass = klass.getSuperclass();
                        Field f = klass.getDeclaredField("mSavedFragmentState");
                        f.setAccessible(true);
                        Bundle b = (Bundle) f.get(fragment);
                        b.setClassLoader(getClassLoader());
                    } catch (NoSuchFieldException e) {
                        Log.e(TAG, e.getMessage());
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            } else {
                Log.e(TAG, "loaded from tag: ");
            }
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment, String.valueOf(menuId)).commit();
            setTitle(mLastMenuItemTitle);
            mActiveFragmentId = menuId;
        }
    }

    protected Fragment loadFragmentById(int menuId)
    {
        Fragment fragment = null;
        try {
            // newInstance needs a public no-argument constructor; failures are logged and null is
            // returned.
            fragment = (Fragment) getFragmentClassById(menuId).newInstance();
        } catch (InstantiationException e) {
            Log.wtf(TAG,"Failed to load fragment (InstantiationException) " + menuId, e);
        } catch (IllegalAccessException e) {
            Log.wtf(TAG,"Failed to load fragment (IllegalAccessException) " + menuId, e);
        }
        return fragment;
    }

    /**
     * reload Menu items
     */
    protected void initMenuCountItems()
    {

    }

    /**
     * Call the corresponding Activity when an item is selected.
     */
    protected boolean loadActivity(String menuid)
    {
        return false;
    }

    /**
     * Click Listener for Header Item.
     */
    private class HeaderItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Login state decides which overridable handler gets the header click.
            if (isLoggedIn())
                headerLoggedInClick();
            else
                headerClick();
        }
    }

    private void updateHeader()
    {
        if(!isLoggedIn())
            mHeaderToggle = false;


        // The casts need these ids in menu_header_view, which onCreate inflated into mHeaderView.
        if(mHeaderView != null) {
            updateHeaderView((RoundedImageView) mHeaderView.findViewById(R.id.menu_header_image),
                    (TextView) mHeaderView.findViewById(R.id.menu_header_title),
                    (TextView) mHeaderView.findViewById(R.id.menu_header_subtitle));
        }
        else {
            Log.d(TAG,"headerView == null");
        }
    }

    protected void updateHeaderView(RoundedImageView headerImage, TextView title, TextView subtitle)
    {
        // Only the logged-out texts are set here; a logged-in header is left to overrides.
        if(!isLoggedIn()) {
            title.setText(getResources().getString(R.string.std_menu_header_title));
            subtitle.setText(getResources().getString(R.string.std_menu_header_subtitle));
        }
    }

    /**
     *  Update Menu data
     */
    protected void updateActiveMenuItems()
    {
        // Called from onStart and from the UPDATE_MENU broadcast.
        updateHeader();
    }


    /**
     * Broadcast receiver to update menu
     */
    private BroadcastReceiver MenuUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateActiveMenuItems();
        }
    };

    private BroadcastReceiver LoadHomeFragmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadHomeFragment();
            // Closes the drawer holding the navigation view once the home fragment is loaded.
            mDrawerLayout.closeDrawer(mNavigationView);
        }
    };

    /**
     * Default returns false, so the base class treats the user as logged out: header clicks reach
     * headerClick and the header toggle stays false.
     */
    protected boolean isLoggedIn()
    {
        Log.e(TAG,"isLoggedIn not implemented in subclass");
        return false;
    }

    /**
     * Default returns null and logs.
     */
    protected String getImageMenuItemUrl() {
        Log.e(TAG,"getImageMenuItemUrl not implemented in subclass");
        return null;
    }
}
