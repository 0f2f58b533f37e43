/*
 * Shows an optional title and an optional HTML body, both taken from intent extras, on the shared
 * maintenance screen. A missing extra leaves the layout's own view content unchanged.
 */
package com.evvorix.fcframework;

import android.os.Bundle;
import android.widget.TextView;

import com.evvorix.stdlib.HtmlTextView;

public class MaintenanceActivity extends com.evvorix.stdlib.MaintenanceActivity {
    public static final String MAINTENANCE_TITLE = "maintenance_title";
    public static final String MAINTENANCE_TEXT = "maintenance_text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mTitle = getIntent().getStringExtra(MAINTENANCE_TITLE);
        if (mTitle != null) {
            TextView title = findViewById(R.id.std_maintenance_title);
            title.setText(mTitle);
        }
        String mContent = getIntent().getStringExtra(MAINTENANCE_TEXT);
        if (mContent != null) {
            HtmlTextView htmlTextView = findViewById(R.id.std_maintenance_text);

            String str = mContent;
            String replaceStr = "<br/>";
            // The body is rendered as HTML, where plain newlines collapse into spaces. Replacing
            // them keeps the line breaks: "a\nb" becomes "a<br/>b" and shows on two lines.
            str = str.replace("\n", replaceStr);

            htmlTextView.setHtmlFromString(str);

        }
    }
}
