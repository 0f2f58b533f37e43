/*
 * Lists venues and returns the id of the chosen one to the activity that started it. onCreate sets
 * up the toolbar and list, then starts a load through VenueController with a
 * VenueControllerHandler. The handler hides the progress bar and either shows an error dialog or
 * stores the list and installs a new adapter. mLoading stays true from the start of a load until
 * either callback runs; onStop cancels pending requests, and onRestart reloads if the flag is
 * still set. Tapping a row puts the id under VENUE_ID in a RESULT_OK intent and finishes the
 * screen.
 */
package com.evvorix.fcframework.yoghurtbarn.venue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.yoghurtbarn.venue.controller.VenueController;
import com.evvorix.fcframework.yoghurtbarn.venue.model.VenueModel;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

import java.util.ArrayList;
import java.util.List;

public class VenueListActivity extends BaseActivity implements VenueAdapter.VenueItemSelectedListener {

    /**
     * Intent extra key under which the chosen venue id goes back to the caller.
     */
    public static final String VENUE_ID = "venueId";
    /**
     * Null until the first successful load, then replaced by each completed load.
     */
    private List<VenueModel> mVenueItemList;

    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private VenueAdapter mAdapter;
    VenueController mVenueController;
    /**
     * True while a load is outstanding; lets onRestart reissue a request that onStop cancelled.
     */
    private boolean mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yoghurtbarn_saverbook_venue_list_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Enables the up arrow, whose press reaches onSupportNavigateUp.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        mProgressBar = (ProgressBar) findViewById(R.id.fc_yoghurtbarn_venue_list_progress);

        mRecyclerView = (RecyclerView) findViewById(R.id.fc_yoghurtbarn_venue_list_recycler_view_style);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mVenueController = new VenueController(this);
        // Set before the request is queued, so a stop that happens before any response leaves it
        // true and the load is retried.
        mLoading = true;
        mVenueController.loadVenueItemsList(new VenueControllerHandler());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A load cancelled in onStop is started again on return.
        if (mLoading) {
            mVenueController.loadVenueItemsList(new VenueControllerHandler());
        }
    }

    /**
     * Builds a fresh adapter on every update instead of notifying the old one.
     */
    private void onContentUpdated() {
        mAdapter = new VenueAdapter(mVenueItemList, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like back, so the screen closes without returning a venue id.
        onBackPressed();
        return true;
    }


    @Override
    protected void onStop() {
        // Cancels every request tagged with this controller, so no callback arrives for a stopped
        // screen; called before super.onStop.
        mVenueController.stop();
        super.onStop();
    }

    @Override
    public void venueItemSelected(String venueId) {
        Intent i = new Intent();
        i.putExtra(VENUE_ID, venueId);
        // When embedded in a parent activity, the result is set on the parent so that it reaches
        // the caller.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, i);
        } else {
            getParent().setResult(Activity.RESULT_OK, i);
        }
        finish();
    }

    protected class VenueControllerHandler implements VenueController.VenueItemListListener {

        @Override
        public void onFailed(String message) {
            // Cleared first so that onRestart does not retry a failed load.
            mLoading = false;
            mProgressBar.setVisibility(View.GONE);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(VenueListActivity.this, CustomDialog.getInstance());
            // OK only dismisses the dialog; no retry is made and the list stays empty.
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();

                }
            });
            dialog.setMessage(message);
            dialog.setTitle(getResources().getString(com.evvorix.loyaltyapp.R.string.la_general_alert_title));
            // "dialog" is the tag under which the dialog fragment is added.
            dialog.show(getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted(ArrayList<VenueModel> venueItemListModels) {
            mLoading = false;
            mProgressBar.setVisibility(View.GONE);
            // The controller's list is used directly as the new adapter's dataset.
            mVenueItemList = venueItemListModels;
            onContentUpdated();
        }
    }
}
