package com.evvorix.stdlib;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.LayoutInflaterCompat;

import com.evvorix.stdlib.i18n.i18nFactory;

/**
 * Base of the app's activities: it shows them in the chosen locale and inflates their layouts
 * through LayoutInflaterFactory (fonts, strike-through, HtmlTextView).
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(i18nFactory.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory must be set before AppCompat sets its own in super.onCreate; it hands every
        // view it does not make itself on to AppCompat.
        LayoutInflaterCompat.setFactory2(getLayoutInflater(), new LayoutInflaterFactory(this));
        super.onCreate(savedInstanceState);
    }
}
