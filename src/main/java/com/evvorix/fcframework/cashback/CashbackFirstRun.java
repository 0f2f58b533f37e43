/*
 * Shows the cashback explanation screen with its own toolbar and logs a screen view each time the
 * screen resumes. It offers two ways out. The FAQ button opens the home activity on the FAQ
 * fragment. The menu's exit item stores the explanation-done flag through SplashHelper and closes
 * the screen. The FAQ path logs its own button interaction but does not write that flag.
 */
package com.evvorix.fcframework.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.MeasureFactory;

import java.util.HashMap;

public class CashbackFirstRun extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.first_run_cashback_activity);

        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.std_toolbar_actionbar);
        // The toolbar has to be installed as the support action bar before getSupportActionBar can
        // return it, and the result is still null-checked before the title is set.
        this.setSupportActionBar(toolbar);

        ActionBar bar = this.getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.fc_cashback_first_run_toolbar_title);
        }

        // setup onclicklistener for the "go to faq" button
        Button questionsButton = (Button) this.findViewById(R.id.fc_cashback_first_run_question_button);
        questionsButton.setOnClickListener(new OnToQuestions());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The dimension map is rebuilt and sent on every resume, so returning to this screen from
        // another activity counts as a new screen view.
        HashMap<String, String> screenViewDimValues = new HashMap<>();
        screenViewDimValues.put("screenCategory1", "Acties");
        screenViewDimValues.put("screenCategory2", "Geld-terug-actie");
        screenViewDimValues.put("screenCategory3", "Hoe werkt het");
        screenViewDimValues.put("contentValue1", "Geld-terug-actie");

        // The screen name resource comes from the loyaltyapp library's R class, while the other
        // resources here come from this module's R.
        MeasureFactory.screenView(this, com.evvorix.loyaltyapp.R.string.ga_cashback_first_run, screenViewDimValues);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cashback_first_run, menu);
        // Returning true is what makes the inflated menu, including the exit item, appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.fc_cashback_run_exit) {
            // The click is logged and the done flag is written before finish, so both happen even
            // though the activity is being closed.
            MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_cashback_first_run_close_button);
            SplashHelper.writeCashbackFirstRunDoneSharedPref(this);
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void navigateToFAQ() {
        MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_cashback_first_run_faq_button);
        Intent intent = new Intent(this, HomeActivity.class);
        // The FAQ fragment's navigation id travels under the key fragmentId, which has to match
        // the key the receiving activity reads.
        intent.putExtra("fragmentId", R.id.nav_faq_fragment);
        this.startActivity(intent);
    }

    /**
     * Non-static inner class, so its click handler can call the enclosing activity's private
     * navigateToFAQ.
     */
    private class OnToQuestions implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            navigateToFAQ();
        }
    }
}
