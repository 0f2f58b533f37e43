package com.evvorix.loyaltyapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.StylingUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/** Hosts the login and create account pages in tabs. */
public class RegisterActivity extends BaseActivity {

  /**
   * Intent extra key. When it is true, the activity opens on the create account page instead of
   * the login page.
   */
  public static final String SHOW_SIGNUP_TAG = "showSignUp";

  /**
   * Page numbers match the order of the descriptors in initFragmentDescriptors, with login at
   * position 0 and sign up at position 1.
   */
  public static final int LOGIN = 0;
  public static final int SIGN_UP = 1;

  @Retention(RetentionPolicy.SOURCE)
  protected @interface Page {}

  private ArrayList<FragmentDescriptor> mFragmentDescriptorList;

  protected PagerAdapter mPagerAdapter;

  protected ViewPager mViewPager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.register_activity);

    Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      // Toolbar styling
      StylingUtils.styleHomeAsUpIndicator(actionBar, this);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(getString(R.string.la_register_activity_label));
    }

    // initialize fragments
    initFragmentDescriptors();
    // The descriptor list must exist before the adapter is set on the pager, because getCount,
    // getItem and getPageTitle read it.
    mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
    mViewPager = findViewById(R.id.la_register_view_pager);
    // init fragments
    mViewPager.setAdapter(mPagerAdapter);

    // init tabs
    TabLayout tabLayout = findViewById(R.id.la_register_tab_layout);
    // Tab labels come from the adapter's getPageTitle, so they follow the descriptor titles.
    tabLayout.setupWithViewPager(mViewPager);

    // switch to page based on intent
    if (getIntent().getBooleanExtra(SHOW_SIGNUP_TAG, false)) {
      // setPage also records a ui interaction, so opening on sign up through the intent is
      // measured like a click.
      setPage(SIGN_UP);
    }
    StylingUtils.updateTabLayoutDefaultTab(this, tabLayout, mViewPager);
  }

  /** Helper method for initializing the fragment descriptors, i.e. the class args and page titles. */
  protected void initFragmentDescriptors() {
    mFragmentDescriptorList = new ArrayList<>();
    // Each page gets its own empty Bundle, so the two fragments never share arguments.
    Bundle args = new Bundle();
    mFragmentDescriptorList.add(
        new FragmentDescriptor(
            LoginFragment.class, args, getString(R.string.la_register_login_page_title)));

    args = new Bundle();
    mFragmentDescriptorList.add(
        new FragmentDescriptor(
            CreateAccountFragment.class,
            args,
            getString(R.string.la_register_create_account_page_title)));
  }

  /**
   * Switches the pager and records a ui interaction for LOGIN or SIGN_UP. Any other value falls
   * back to page 0 without recording anything.
   */
  public void setPage(@Page int pageNumber) {
    switch (pageNumber) {
      case LOGIN:
        MeasureFactory.uiInteraction(
            this,
            MeasureFactory.UI_INTERACTION_TYPE_SWITCH,
            R.string.ga_login,
            getString(R.string.ga_category_login),
            getString(R.string.ga_action_menu_click),
            getString(R.string.ga_label_login));
        mViewPager.setCurrentItem(LOGIN);
        break;
      case SIGN_UP:
        MeasureFactory.uiInteraction(
            this,
            MeasureFactory.UI_INTERACTION_TYPE_SWITCH,
            R.string.ga_create_account,
            getString(R.string.ga_category_login),
            getString(R.string.ga_action_menu_click),
            getString(R.string.ga_label_create_account));
        mViewPager.setCurrentItem(SIGN_UP);
        break;
      default:
        mViewPager.setCurrentItem(LOGIN);
    }
  }

  /** Forwards the activity result to all fragments of this activity. */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forward the activity result to nested fragments
    FragmentManager fm = getSupportFragmentManager();
    List<Fragment> fragmentList = fm.getFragments();
    // Null lists and null entries are skipped. Every fragment the manager holds receives the
    // result, not only the visible page.
    if (fragmentList != null) {
      for (Fragment fragment : fragmentList) {
        if (fragment != null) {
          fragment.onActivityResult(requestCode, resultCode, data);
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent = LinkingFactory.getIntent(getApplicationContext(), upIntent);
        // The task decision uses the intent as returned by LinkingFactory, not the plain parent
        // intent.
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
          // This activity is NOT part of this app's task, so create a new task
          // when navigating up, with a synthesized back stack.
          TaskStackBuilder.create(this)
              // Add all of this activity's parents to the back stack
              .addNextIntentWithParentStack(upIntent)
              // Navigate up to the closest parent
              .startActivities();
        } else {
          // This activity is part of this app's task, so simply
          // navigate up to the logical parent activity.
          NavUtils.navigateUpTo(this, upIntent);
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /** Switches to the sign up page and forwards the Facebook sign up result to the sign up fragment. */
  protected void notifyFacebookSignUp(JSONObject result) {
    // Only pages the pager has already instantiated have a stored tag. Other positions yield no
    // fragment and fail the instanceof check, so no page switch or notification happens for them.
    for (int i = 0; i < mPagerAdapter.getCount(); ++i) {
      // iterate all pages for fragments of type sign up
      Fragment fragment = mPagerAdapter.getFragment(i);
      if (fragment instanceof CreateAccountFragment) {
        CreateAccountFragment signUpFragment = (CreateAccountFragment) fragment;
        setPage(RegisterActivity.SIGN_UP);
        signUpFragment.notifyFacebookSignUp(result);
      }
    }
  }

  private class PagerAdapter extends FragmentPagerAdapter {

    protected FragmentManager mFragmentManager;
    protected HashMap<Integer, String> mFragmentTagList;

    public PagerAdapter(FragmentManager fm) {
      super(fm);
      mFragmentManager = fm;
      // Capacity 2 matches the two pages.
      mFragmentTagList = new HashMap<>(2);
    }

    @Override
    public Fragment getItem(int position) {
      FragmentDescriptor desc = mFragmentDescriptorList.get(position);
      // Fragments are created through LinkingFactory from the descriptor class.
      // notifyFacebookSignUp finds the sign up page with instanceof, so the result for
      // CreateAccountFragment must remain of that type.
      Fragment fr = LinkingFactory.getFragment(getApplicationContext(), desc.mClass);
      // The same descriptor Bundle is set each time this page is created again.
      fr.setArguments(desc.mArgs);
      return fr;
    }

    @Override
    public int getCount() {
      return mFragmentDescriptorList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return mFragmentDescriptorList.get(position).mPageTitle;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

      // super returns an already attached fragment when the FragmentManager has one, for example
      // after recreation, so restored pages get their tag recorded too.
      Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
      // save the appropriate reference dependeing position
      mFragmentTagList.put(position, createdFragment.getTag());
      return createdFragment;
    }

    public Fragment getFragment(int position) {
      String tag = mFragmentTagList.get(position);
      // obtain the fragment with this tag
      return mFragmentManager.findFragmentByTag(tag);
    }
  }

  /**
   * Class, arguments and tab title of one pager page.
   */
  private static class FragmentDescriptor {
    private Class<? extends BaseFragment> mClass;
    private Bundle mArgs;
    private CharSequence mPageTitle;

    public FragmentDescriptor(
        Class<? extends BaseFragment> c, Bundle args, CharSequence pageTitle) {
      this.mClass = c;
      this.mArgs = args;
      this.mPageTitle = pageTitle;
    }
  }
}
