/*
 * Shows a static saver book information layout with the shared toolbar and an up arrow.
 */
package com.evvorix.loyaltyapp.saverbook;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.StylingUtils;

public class SaverBookInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.saver_book_info_activity);
        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Only the arrow is enabled here; the class has no onOptionsItemSelected of its own,
            // so presses go to the inherited handling.
            ab.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(ab, this);
        }
    }
}
