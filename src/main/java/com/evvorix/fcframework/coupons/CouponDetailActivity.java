/*
 * Replaces the library coupon detail's use action with a venue-based redemption. Using the coupon
 * opens the venue list for a result, and the chosen venue id is posted as a redemption. The
 * returned redemption id is then polled every REDEMPTION_TIME milliseconds through mHandler until
 * a status other than pending arrives. An accepted status marks the coupon as used and shows a
 * dialog that finishes the activity, while the listed failure statuses show a rejection dialog.
 * The polling runnable and the listeners share mHandler and mVenueController, and onStop clears
 * both.
 */
package com.evvorix.fcframework.coupons;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.yoghurtbarn.venue.VenueListActivity;
import com.evvorix.fcframework.yoghurtbarn.venue.controller.VenueController;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.coupons.controller.CouponController;
import com.evvorix.loyaltyapp.coupons.model.CouponModel;
import com.evvorix.stdlib.LinkingFactory;

/**
 * Redemption flow:
 *
 *          1.  Select venue -> Start redemption
 *          2.  (1) Start polling -> Status no longer pending -> checkRedemptionStatus()
 *              (2) Still pending -> Repeat(1)
 *          3.  Show the result dialog and finish
 *
 */

public class CouponDetailActivity extends com.evvorix.loyaltyapp.coupons.CouponDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The venue controller is created here, before any redemption can start, because
        // startRedemption, the polling runnable and onStop all use it.
        mVenueController = new VenueController(this);
        mExpirationTextView = (TextView) findViewById(R.id.la_coupon_detail_expiration_date);
        // The expiration date view is forced visible regardless of how the parent layout sets it.
        mExpirationTextView.setVisibility(View.VISIBLE);


        // Unless CouponFirstRunActivity reports the key coupon_first_run with argument 1 as
        // already shown, the introduction opens on top with CLEAR_TOP while this screen keeps
        // loading underneath.
        if (!CouponFirstRunActivity.isShown(this, "coupon_first_run", 1)){
            Intent intent = new Intent(this, CouponFirstRunActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

    }

    /*
    Stop all ongoing services
    */
    @Override
    public void onStop(){
        // Stopping the controller and dropping every queued poll means nothing in this class
        // restarts polling after the screen is stopped.
        super.onStop();

        if (mVenueController != null)
            mVenueController.stop();

        // mHandler stays null until the first startPolling call, hence the check.
        if (mHandler!=null)
            mHandler.removeCallbacksAndMessages(null);
    }

    /*
        Pick a venue to start the redemption at
    */
    @Override
    protected void useCoupon(){
        // The chosen venue comes back in onActivityResult under PICK_VENUE_REQUEST.
        Intent intent = new Intent(this, VenueListActivity.class);
        startActivityForResult(intent, PICK_VENUE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_VENUE_REQUEST) {
            if(resultCode == RESULT_OK){
                    // On RESULT_OK the returned intent is expected to carry a venueId string
                    // extra.
                    String venueId = data.getStringExtra("venueId");
                    startRedemption(venueId);
            } else {
                // Any result other than OK, such as backing out of the venue list, closes the
                // coupon detail as well.
                finish();
            }
        }

    }

    /*
        Post the redemption for the selected venue
     */
    protected void startRedemption(String venueId){
        // The coupon code comes from mCoupon in the parent class, and the listener's onCompleted
        // hands the redemption id to startPolling.
        mVenueController.postRedemption(venueId, mCoupon.getCode(), new RedemptionListener());
    }

    /*
        Start polling
    */
    protected void startPolling(final String redemptionId){
    // A checking message replaces the page text while polling runs.
    mCurlViewPageOpenLine1.setVisibility(View.VISIBLE);
    mCurlViewPageOpenLine1.setText(R.string.coupon_check);


        final VenueController.RedemptionStatusListener redemptionPollingHandler = new RedemptionStatusListener();
        // Each call replaces mHandler with a new Handler on the calling thread's looper, and the
        // listeners and onStop always act on the most recent one.
        mHandler = new Handler();

        final Runnable r = new Runnable() {
            public void run() {
                mVenueController.getRedemptionStatus(redemptionId, redemptionPollingHandler);
                // The next poll is scheduled right after each request goes out and does not wait
                // for its response, so a request is sent every 5000 ms until the callbacks are
                // removed.
                mHandler.postDelayed(this, REDEMPTION_TIME);
            }
        };

        // The first status check runs immediately rather than after the first delay.
        mHandler.post(r);
    }

    /*
        On Success redemption status
        -Mark the coupon as used
    */
    protected void checkRedemptionStatus(final String status){
        //TODO- check cancelled and other possible errors on redemption status
        if(status.equals("accepted")){
            // Marking the coupon used is asynchronous, and the accepted dialog is shown without
            // waiting for it; a failure only adds an error dialog.
            mCouponController.useCoupon(mCoupon.getId(), new UseCouponListener());
            mProgressBar.setVisibility(View.GONE);
            mCurlLayout.setVisibility(View.GONE);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(this, new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                public void onClick() {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setMessage(getString(R.string.coupon_accepted));
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getSupportFragmentManager(), "dialog_accepted");

        }
        else if(status.equals("null") || status.equals("rejected") || status.equals("declined") || status.equals("timeout")) {
            // Statuses outside accepted and these four strings, including the literal text null,
            // change nothing on screen, and polling has already been stopped before this method
            // runs.
            mProgressBar.setVisibility(View.GONE);
            mCurlLayout.setVisibility(View.GONE);
            // The rejection dialog is skipped while the activity is finishing; the accepted branch
            // has no such check.
            if(!isFinishing()){
                final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(this, new CustomDialog());
                dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                    public void onClick() {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.setMessage(getString(R.string.coupon_rejected));
                dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
                dialog.show(getSupportFragmentManager(), "dialog_rejected");
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        // The locations item is added first, and then the parent's menu handling runs and its
        // return value is used.
        inflater.inflate(R.menu.yoghurtbarn_saverbook_locations, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.fc_yoghurtbarn_action_locations) {

            // Opens the venue list only for browsing, without a result, unlike the venue pick in
            // useCoupon.
            Intent intent = new Intent(this, VenueListActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
        Redemption listener

        Start polling with the redemption id
    */
    protected class RedemptionListener implements VenueController.RedemptionListener{
        @Override
        public void onFailed(String errorMessage, boolean insufficientFunds) {
            // Insufficient funds gets a dialog that closes the screen, while any other failure
            // only shows a toast and the user stays on the coupon.
            if(insufficientFunds){
                final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(CouponDetailActivity.this, new CustomDialog());
                dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                    public void onClick() {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.setMessage(getString(R.string.insufficient_funds));
                dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
                dialog.show(getSupportFragmentManager(), "dialog");

            } else {
                Toast.makeText(CouponDetailActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }

            // The curl view is reset to its first page and turning is re-enabled, so the coupon
            // can be used again.
            mCurlView.setCurrentPage(0);
            mCurlView.enableTurning();
        }

        @Override
        public void onCompleted(String redemptionId) {
            startPolling(redemptionId);
        }
    }

    protected class UseCouponListener implements CouponController.UseCouponListener{

        @Override
        public void onFailed(String errorMessage) {
            // A failed use call shows an error dialog but leaves the activity open.
            showErrorDialog(errorMessage);
        }

        @Override
        public void onCompleted(CouponModel coupon) {
        }
    }

    /*
        Redemption Polling listener
        - On Fail -> Show error, stop polling if requested
        - On Success -> checkRedemptionStatus() once no longer pending
    */
    protected class RedemptionStatusListener implements VenueController.RedemptionStatusListener {
        @Override
        public void onFailed(String errorMessage, boolean stopPolling) {
            // An error dialog appears for every failed poll, and polling continues unless the
            // controller asks for it to stop.
            showErrorDialog(errorMessage);
            if(stopPolling)
                mHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onCompleted(String redemptionStatus) {
            // A pending status is ignored, and the already scheduled next poll runs as usual.
            if (!redemptionStatus.equals("pending")){
                // Pending polls are cleared before the status is handled, so no further request
                // follows a final status.
                mHandler.removeCallbacksAndMessages(null);
                checkRedemptionStatus(redemptionStatus);
            }
        }
    }

    protected void showErrorDialog(final String message) {
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(CouponDetailActivity.this, CustomDialog.getInstance());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            public void onClick() {
                dialog.dismiss();
            }
        });
        dialog.setMessage(message);
        dialog.setTitle(getResources().getString(com.evvorix.loyaltyapp.R.string.la_general_alert_title));
        dialog.show(getSupportFragmentManager(), "dialog");

    }

    /**
     * Request code that identifies the venue-pick result in onActivityResult.
     */
    static final int PICK_VENUE_REQUEST = 1;
    /**
     * Delay between redemption status polls, in milliseconds.
     */
    static final int REDEMPTION_TIME = 5000;

    protected VenueController mVenueController;
    protected Handler mHandler;
}
