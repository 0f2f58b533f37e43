/*
 * Shows the first-run explanation screen for image recognition, with a toolbar title, a
 * screen-view measurement on each resume and an exit menu item. Leaving by the exit item or by the
 * back button records through SplashHelper that the first run is done and then finishes, so
 * ImageRecognitionFragment stops opening this screen on its resume.
 */
package com.evvorix.fcframework.imagerecognition;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.MeasureFactory;

import java.util.HashMap;

public class ImageRecognitionFirstRun extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_run_scan_and_discover);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        // The toolbar must be installed as the support action bar before getSupportActionBar can
        // return an action bar to take the title.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.fc_cashback_first_run_toolbar_title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The map is rebuilt on every resume, so a screen view with both categories is reported
        // each time the screen comes back to the foreground.
        HashMap<String, String> screenData = new HashMap<String, String>();
        screenData.put("screenCategory1", "Scan-en-ontdek");
        screenData.put("screenCategory2", "Hoe-werkt-het");

        MeasureFactory.screenView(this, com.evvorix.loyaltyapp.R.string.ga_image_recognition, screenData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cashback_first_run, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.fc_cashback_run_exit) {

            // The flag is written before finish, so the image recognition fragment does not launch
            // this screen again when it resumes.
            SplashHelper.writeImageRecognitionFirstRunDoneSharedPref(this);

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the exit item instead of the default handling, so either way out
        // marks the first run done.
        SplashHelper.writeImageRecognitionFirstRunDoneSharedPref(this);
        finish();
    }


}
