package com.evvorix.stdlib;

import android.os.Bundle;

/**
 * The screen shown while the back end is in maintenance (the offline check reports it, or a
 * request answers HTTP 503). It shows a title (extra maintenance_title) and an HTML text (extra
 * maintenance_text); without them the layout's general maintenance texts stay. Back leaves the app.
 */
public class MaintenanceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.std_maintenance_activity);
    }
}
