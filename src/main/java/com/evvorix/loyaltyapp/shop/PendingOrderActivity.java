/*
 * Hosts the pending-orders fragment under a toolbar titled with the pending-orders string. The
 * fragment is created through LinkingFactory and placed into its container only when there is no
 * saved state. The up indicator is hidden, and back presses are swallowed.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

public class PendingOrderActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pending_order_activity);

		Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
		this.setSupportActionBar(toolbar);

		ActionBar actionBar = this.getSupportActionBar();
		// Guarded because getSupportActionBar can return null, for example if no toolbar was set.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);

			StylingUtils.styleHomeAsUpIndicator(actionBar, this);
			actionBar.setTitle(getString(R.string.la_shop_pending_orders));
		}

		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// A new fragment is created only on first creation. On recreation the fragment the
			// system restored into the container is kept.
			Fragment pendingOrderFragment = LinkingFactory.getFragment(getApplicationContext(), PendingOrderFragment.class);
			ft.replace(R.id.la_pending_order_fragment, pendingOrderFragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity; every other item is passed to the base class.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// back navigation is disabled on this screen
	@Override
	public void onBackPressed() {
		return;
	}
}
