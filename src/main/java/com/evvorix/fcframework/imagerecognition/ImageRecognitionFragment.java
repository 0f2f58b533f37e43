/*
 * Extends the shared image recognition fragment with first-run and info handling, and routes claim
 * results to the notification detail screen. On each resume it enables an options menu and, until
 * SplashHelper reports the first run done, launches ImageRecognitionFirstRun, which sets that flag
 * when the user leaves it. The info menu item opens the same screen on demand. Voucher and video
 * results both open NotificationDetailActivity for the claim's notification id.
 */
package com.evvorix.fcframework.imagerecognition;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.loyaltyapp.imagerecognition.ClaimModel;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;
import com.evvorix.stdlib.LinkingFactory;

public class ImageRecognitionFragment extends com.evvorix.loyaltyapp.imagerecognition.ImageRecognitionFragment {

    @Override
    public void onResume() {
        super.onResume();
        // This is set on every resume, so the info item added in onCreateOptionsMenu is shown.
        setHasOptionsMenu(true);

        // This check runs on every resume, so returning here without the flag set opens the
        // first-run screen again.
        if (!SplashHelper.imageFirstRunDone(getContext())) {
            Intent intent = new Intent(getActivity(), ImageRecognitionFirstRun.class);
            // Each launch goes through LinkingFactory.getIntent, and the returned intent is the
            // one started, not the plain one.
            Intent linkedIntent = LinkingFactory.getIntent(getContext(), intent);

            startActivity(linkedIntent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.image_recognition, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.image_recognition_info) {
            Intent intent = new Intent(getContext(), ImageRecognitionFirstRun.class);
            Intent linkedIntent = LinkingFactory.getIntent(getContext(), intent);

            startActivity(linkedIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResultEarnVoucher(ClaimModel claimModel) {

        // The claim's misc payload is cast to the notification type, and its notificationId is the
        // only extra the detail screen receives.
        ClaimModel.NotificationMiscType misc = (ClaimModel.NotificationMiscType) claimModel.getMisc();

        Intent intent = new Intent(getContext(), NotificationDetailActivity.class);
        Intent intentRedirect = LinkingFactory.getIntent(getContext(), intent);

        // The extra goes on the intent returned by LinkingFactory, because that is the one
        // started.
        intentRedirect.putExtra("notificationId", misc.notificationId);

        startActivity(intentRedirect);

    }

    @Override
    protected void onResultShowVideo(ClaimModel claimModel) {

        // This uses the same routing as onResultEarnVoucher, so a video result is also shown
        // through the notification detail screen.
        ClaimModel.NotificationMiscType misc = (ClaimModel.NotificationMiscType) claimModel.getMisc();

        Intent intent = new Intent(getContext(), NotificationDetailActivity.class);
        Intent intentRedirect = LinkingFactory.getIntent(getContext(), intent);

        intentRedirect.putExtra("notificationId", misc.notificationId);

        startActivity(intentRedirect);

    }
}
