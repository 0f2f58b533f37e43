/*
 * Shows one assortment category as swipeable tabs, one per flavor, with the category name as the
 * toolbar title. The category arrives as a parcelable intent extra; without it the title is left
 * unset and the pager gets no pages. onResume sends a screen view and two analytics events for the
 * category, and the toolbar home button acts as back.
 */
package com.evvorix.fcframework.assortment.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.assortment.model.AssortmentCategoryModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.MeasureFactory;

import java.util.HashMap;

public class AssortmentFlavorActivity extends BaseActivity {


   public static final String ASSORTMENT_TAG = "assortment";

   /**
    * Null when the intent carries no category; onResume checks this before any tagging.
    */
   protected AssortmentCategoryModel mModel = null;


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.assortment_flavor_pager_activity);

      Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
      setSupportActionBar(toolbar);

      ActionBar actionBar = getSupportActionBar();
      ViewPager pager = findViewById(R.id.assortment_flavor_pager_viewpager);
      TabLayout tabBar = findViewById(R.id.assortment_flavor_pager_tabbar);

      // Reset first so that a missing extra leaves a null model.
      mModel = null;
      Bundle extras = getIntent().getExtras();
      if (extras != null)
         mModel = (AssortmentCategoryModel)extras.getParcelable(ASSORTMENT_TAG);

      if (actionBar != null) {
         actionBar.setDisplayShowTitleEnabled(true);
         actionBar.setDisplayHomeAsUpEnabled(true);

         if (mModel != null)
            actionBar.setTitle(mModel.getName());
      }

      // The adapter builds its flavor fragments at once from mModel; a null model gives zero tabs.
      if (pager != null && tabBar != null) {
         final AssortmentFlavorPagerAdapter adapter = new AssortmentFlavorPagerAdapter(getSupportFragmentManager(), mModel);
         pager.setAdapter(adapter);

         // Tab titles come from the adapter's getPageTitle, which returns the flavor names.
         tabBar.setupWithViewPager(pager);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Skips all tagging when no category was passed, since each event uses its name.
      if (mModel == null)
         return;


      HashMap<String, String> assortmentTypeName = new HashMap<>();
      assortmentTypeName.put("contentTitle", mModel.getName());
      
      MeasureFactory.screenView(this, R.string.ga_assortment_type_name, assortmentTypeName);


      // The event tagging extends the screen view data
      HashMap<String, String> assortmentTagging = assortmentTypeName;
      // assortmentTagging is the same map object, not a copy, so these keys are also added to
      // assortmentTypeName after it was sent as the screen view data.
      assortmentTagging.put("eventCategory", "OnzeProducten");
      assortmentTagging.put("eventAction", "DetailView");
      assortmentTagging.put("eventLabel", mModel.getName());
      // The three product categories are sent as a single space rather than left out.
      assortmentTagging.put("productCategory1", " ");
      assortmentTagging.put("productCategory2", " ");
      assortmentTagging.put("productCategory3", " ");

      MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_EVENT, com.evvorix.loyaltyapp.R.string.app_tagging_ga_event, assortmentTagging);


      HashMap<String, String> assortmentViewData = new HashMap<>();
      assortmentViewData.put("item_category", mModel.getName());

      // A third event with its own map, carrying only the category name.
      MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_EVENT, com.evvorix.loyaltyapp.R.string.app_tagging_view_item_list, assortmentViewData);
   }


   @Override
   public boolean onCreateOptionsMenu(@NonNull Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu_info_icon, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(@NonNull MenuItem item) {
      int i = item.getItemId();
      if (i == android.R.id.home) {
         onBackPressed();
         // Home is handled as back and returns before the base class sees the item.
         return false;
      }
      return super.onOptionsItemSelected(item);
   }
}
