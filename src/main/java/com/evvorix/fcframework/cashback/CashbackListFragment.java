/*
 * Extends the library cashback list so it opens the cashback explanation activity in two cases:
 * automatically while SplashHelper reports the explanation as not done, and whenever the info icon
 * this class adds to the options menu is tapped. Both cases go through showFirstRun, so the
 * automatic opening is also logged as an info-button interaction.
 */
package com.evvorix.fcframework.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.stdlib.MeasureFactory;

public class CashbackListFragment extends com.evvorix.loyaltyapp.cashback.CashbackListFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = super.onCreateView(inflater, container, savedInstanceState);

        // The done flag is read through the root view's context, so when the parent returns no
        // view the check and the automatic opening are skipped.
        if (rootview != null) {
            if (!SplashHelper.CashbackFirstRunDone(rootview.getContext())) {
                showFirstRun();
            }
        }

        // Without this call, onCreateOptionsMenu would not be invoked for this fragment and the
        // info icon would never be added.
        setHasOptionsMenu(true);

        return rootview;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The parent inflates its items first and the info icon menu is appended after them.
        inflater.inflate(R.menu.menu_info_icon, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_assortment_info) {
            showFirstRun();

            return true;
        }
        else {
            // Any item other than the info icon is left to the parent class.
            return super.onOptionsItemSelected(item);
        }
    }

    private void showFirstRun() {
        MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_cashback_overview_info_button);

        Intent intent = new Intent(getActivity(), CashbackFirstRun.class);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        // Only delegates to the parent; this class has no start-time work of its own.
        super.onStart();
    }
}
