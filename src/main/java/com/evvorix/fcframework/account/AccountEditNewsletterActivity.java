/*
 * Lets the user view and change a master newsletter opt-in switch and a list of per-brand opt-in
 * checkboxes. The person is loaded through PersonController and the brand list and switch title
 * through OptinController; the shared fields mPerson and mOptinList join these results. Flags are
 * read from the person's misc "private" map, and that map is also changed locally so redraws match
 * what was sent. Toggling the switch sends updateOptin and redraws the brand boxes. Toggling a
 * checkbox sends setBrandOptin, locks the list until the reply arrives, and may turn the switch
 * on.
 */
package com.evvorix.fcframework.account;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.evvorix.fcframework.NewsletterOptinModel;
import com.evvorix.fcframework.OptinController;
import com.evvorix.fcframework.R;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.AccountActiveActivity;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * edit account newsletter activity
 */
public class AccountEditNewsletterActivity extends BaseActivity {
    protected final static String TAG = AccountActiveActivity.class.getSimpleName();

    protected SwitchCompat mNewsletterSwitch;
    protected TextView mNewsletterOptinTextView;
    protected LinearLayout mOptinLayout;

    /**
     * Stays null until the first person load completes; the setup methods draw nothing while it is
     * null.
     */
    protected PersonModel mPerson;

    /**
     * Null until the brand list arrives; setupBrandsOptin sorts this list in place by name.
     */
    protected ArrayList<NewsletterOptinModel> mOptinList;

    protected OptinController mOptinController;
    protected PersonController mPersonController;

    /**
     * onStart starts three asynchronous loads whose completion order is not fixed. Brand checkboxes need
     * both the person and the brand list, so setupBrandsOptin is called from both callbacks and
     * draws only once both have arrived.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit_newsletter_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
            actionBar.setTitle(getString(R.string.account_edit_newsletter_label));
        }
        mNewsletterSwitch = (SwitchCompat) findViewById(R.id.account_edit_newsletter_optin_switch);
        mNewsletterOptinTextView = (TextView) findViewById(R.id.account_edit_newsletter_optin_textview);
        mOptinLayout = (LinearLayout) findViewById(R.id.account_edit_newsletter_optin_view);

        mOptinController = new OptinController(this);

        mPersonController = new PersonController(this, new ErrorLocalization());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title is fetched on every start, but the brand list and person are fetched only when
        // they are still null, so returning to the activity reuses data already loaded.
        mOptinController.getOptin(new OptinListener());
        if (mOptinList == null) {
            mOptinController.getBrandOptins(new BrandsOptinListener());
        }
        if (mPerson == null) {
            mPersonController.loadPerson(new PersonUpdateHandler(), true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        HashMap<String, String> screenViewData = new HashMap<>();
        screenViewData.put("screenCategory1", "Mijn Account");
        screenViewData.put("screenCategory2", "Nieuwsbrieven");

        MeasureFactory.screenView(this, R.string.ga_account_edit_newsletter, screenViewData);

    }

    /**
     * Stops both controllers whenever the activity leaves the screen. They are created in onCreate,
     * and onStart starts again any load that has not finished.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mOptinController != null) {
            mOptinController.stop();
        }

        if (mPersonController != null) {
            mPersonController.stop();
        }
    }

    protected void setupNewsletterOptin() {
        if (mPerson != null) {
            // The person's misc map must hold a "private" map; the key named by Config OPTIN holds
            // the master flag, and a missing key counts as off.
            Map<String, Object> privateData = (Map<String, Object>) mPerson.getMisc().get("private");
            boolean optin = false;
            Object optinObject = privateData.get(Config.getInstance(this).OPTIN());
            if (optinObject != null) {
                optin = (boolean) optinObject;
            }

            mNewsletterSwitch.setChecked(optin);
            // The listener is attached only after setChecked, so showing the loaded state does not
            // send an update; each call replaces the previous listener.
            mNewsletterSwitch.setOnCheckedChangeListener(new OnNewsletterCheckedChangeListener());
        }
    }

    protected void setupBrandsOptin() {
        if (mPerson != null && mOptinList != null) {
            Map<String, Object> privateData = (Map<String, Object>) mPerson.getMisc().get("private");

            // Old rows are cleared first because this runs from several callbacks and after each
            // switch toggle, and each run would otherwise add duplicate checkboxes.
            mOptinLayout.removeAllViews();

            Collections.sort(mOptinList, new OptinCompatorator());
            for (NewsletterOptinModel nOM : mOptinList) {
                boolean checked = false;
                // A brand with no key in the private map is shown unchecked and its map entry is
                // left untouched.
                if (privateData.containsKey(nOM.optin)) {
                    checked = (boolean) privateData.get(nOM.optin);
                    // While the master switch is off, every stored brand flag is forced to false
                    // in the local map and shown unchecked; for example, a brand stored as true is
                    // drawn unchecked and the map then holds false.
                    if (!mNewsletterSwitch.isChecked()) {
                        privateData.put(nOM.optin, false);
                        checked = false;
                    }
                }
                setupOptinCheckbox(nOM, checked);
            }
        }
    }

    protected void setupOptinCheckbox(NewsletterOptinModel item, boolean checked) {
        // The row is inflated without a parent and then added to mOptinLayout, which is cleared by
        // setupBrandsOptin before each redraw.
        View view = getLayoutInflater().inflate(R.layout.account_edit_newsletter_optin_item, null);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.account_edit_newsletter_optin_checkbox);
        checkBox.setText(item.name);
        checkBox.setChecked(checked);
        // As with the switch, the listener is set after the initial setChecked, so drawing a row
        // sends no request.
        checkBox.setOnCheckedChangeListener(new OnOptinCheckedChangeListener(item));

        mOptinLayout.addView(view);
    }

    private void updateBrandOptin(String optin, Boolean value, String personId, OptinController.SetBrandOptinListener handler) {
        mOptinController.setBrandOptin(optin, value, personId, handler);
    }


    private void updateNewsLetterSwitch(NewsletterOptinModel newsletterItem, boolean checked) {
        // canBeOn decides whether the master switch must be turned on. Checking a brand makes it
        // true. Unchecking a brand scans the brands in the map and stops at the first one still
        // true; for example, unchecking A while B is true leaves canBeOn true.
        boolean canBeOn = false;
        if (mPerson != null) {
            Map<String, Object> privateData = (Map<String, Object>) mPerson.getMisc().get("private");
            // The new value is written into the local map so later scans and redraws see it
            // without a reload.
            privateData.put(newsletterItem.optin, checked);

            canBeOn = true;

            if (!checked) {
                for (NewsletterOptinModel nOM : mOptinList) {
                    if (privateData.containsKey(nOM.optin)) {
                        canBeOn = (boolean) privateData.get(nOM.optin);
                        if (canBeOn) {
                            break;
                        }
                    }
                }
            }
        }

        // This only ever turns the switch on. setChecked(true) fires the attached switch listener,
        // which then sends updateOptin and redraws the brand list.
        if (!mNewsletterSwitch.isChecked() && canBeOn) {
            // newsletter is off but there is one of the optins turned on so the newsletter should be on as well
            mNewsletterSwitch.setChecked(true);
        }

    }

    protected class OptinListener implements OptinController.OptinControllerListener {

        @Override
        public void onLoadingFailed(String errorMessage) {
            Log.e(TAG, errorMessage);
        }

        @Override
        public void onLoadingCompleted(String optinTitle) {
            mNewsletterOptinTextView.setText(optinTitle);
        }
    }

    protected class BrandsOptinListener implements OptinController.OptinBrandsListener {

        @Override
        public void onFailed(String errorMessage) {
            Log.e(TAG, errorMessage);
        }

        @Override
        public void onCompleted(ArrayList<NewsletterOptinModel> optinBrandsList) {
            // The list is stored before drawing because setupBrandsOptin draws only when the
            // person has also arrived.
            mOptinList = optinBrandsList;
            setupBrandsOptin();
        }
    }

    protected class PersonUpdateHandler implements PersonController.PersonControllerListener {

        @Override
        public void onLoadingCompleted() {
            // Once the person is loaded, the switch is drawn before the brand list, because
            // setupBrandsOptin reads the switch state.
            mPerson = mPersonController.getLoadedPerson();
            setupNewsletterOptin();
            setupBrandsOptin();
        }

        @Override
        public void onLoadingFailed(String errorMessage) {

        }

        @Override
        public void onNoConnection() {

        }
    }


    protected class UpdateOptinHandler implements PersonController.EditPersonOptinControllerListener {

        @Override
        public void onLoadingFailed(String errorMessage) {
            Log.e(TAG, errorMessage);
            // The listener is detached so flipping the switch back does not send another update.
            // The brands are then redrawn under the restored state, and the person is reloaded to
            // resync the local map, which the earlier redraw may have changed.
            mNewsletterSwitch.setOnCheckedChangeListener(null);
            mNewsletterSwitch.setChecked(!mNewsletterSwitch.isChecked());
            mNewsletterSwitch.setOnCheckedChangeListener(new OnNewsletterCheckedChangeListener());
            setupBrandsOptin();
            mPersonController.loadPerson(new PersonUpdateHandler(), true);
        }

        @Override
        public void onLoadingCompleted(boolean loadingResultOptin) {
            Log.e("###", "letter algemeen " + loadingResultOptin);
        }
    }

    protected class OnNewsletterCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MeasureFactory.uiInteraction(AccountEditNewsletterActivity.this, MeasureFactory.UI_INTERACTION_TYPE_SWITCH, R.string.ga_account_edit_newsletter_optin_button);

            // mPerson is non-null here because this listener is attached only in
            // setupNewsletterOptin after a load. The redraw that follows uses the new switch
            // state, so turning it off unchecks every brand box and clears their local flags
            // without sending per-brand requests.
            mPersonController.updateOptin(new UpdateOptinHandler(), mPerson.getId(), isChecked);
            setupBrandsOptin();
        }
    }

    private class OnOptinCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private NewsletterOptinModel mOptinItem;

        OnOptinCheckedChangeListener(NewsletterOptinModel item) {
            mOptinItem = item;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            // The whole brand list is locked until the reply arrives, so only one brand request is
            // in flight at a time; both callbacks unlock it.
            Utils.disableUserInteraction(mOptinLayout, true);

            updateBrandOptin(mOptinItem.optin, isChecked, mPerson.getId(), new OptinController.SetBrandOptinListener() {

                @Override
                public void onFailed(final String errorMessage) {
                    Log.e(TAG, errorMessage);
                    // The box is reverted with its listener detached so the revert sends no
                    // request, then this same listener instance is reattached.
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(OnOptinCheckedChangeListener.this);
                    Utils.disableUserInteraction(mOptinLayout, false);
                }

                @Override
                public void onCompleted() {
                    Log.e("edit", mOptinItem.name + " " + isChecked);
                    Utils.disableUserInteraction(mOptinLayout, false);
                    // On success, the local map is updated and the master switch may be turned on
                    // if this or another brand is still opted in.
                    updateNewsLetterSwitch(mOptinItem, isChecked);
                }

            });
        }
    }


    protected class OptinCompatorator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            NewsletterOptinModel lhsItem = (NewsletterOptinModel) lhs;
            NewsletterOptinModel rhsItem = (NewsletterOptinModel) rhs;
            // Brands are ordered by name, ignoring case; Collections.sort is stable, so rows with
            // equal names keep their received order.
            return lhsItem.name.compareToIgnoreCase(rhsItem.name);
        }
    }

}
