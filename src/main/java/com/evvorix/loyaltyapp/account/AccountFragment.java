/*
 * Shows the signed-in person's profile and account actions. onCreateView binds the layout cells,
 * and Modules flags decide whether the edit buttons and the Facebook section appear. Every
 * onResume asks PersonController to load the person, and PersonControllerHandler then calls
 * updatePersonData to fill the cells and refresh the Facebook switch. Whenever code sets the
 * switch, its listener is detached first, so the change cannot start a Facebook connect or
 * disconnect. onStop stops whichever controllers exist, and onActivityResult passes results to the
 * Facebook CallbackManager that connect uses.
 */
package com.evvorix.loyaltyapp.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.facebook.FacebookController;
import com.evvorix.six.person.controller.PersonController;
import com.evvorix.six.person.model.PersonModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.volley.RequestManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class AccountFragment extends BaseFragment {

    private static final String TAG = "AccountFragment";

    private static String INSTANCE_PERSON = "person";

    protected PersonController mPersonController;
    protected PersonModel mPerson;

    protected RoundedImageView mAvatar;
    protected TextView mName;
    protected TextView mDayOfBirth;
    protected TextView mAddressLine1;
    protected TextView mAddressLine2;
    protected TextView mPhone;
    protected TextView mEmail;
    protected TextView mPassword;
    protected Button mLogoutButton;

    protected View mFacebookView;
    protected SwitchCompat mFacebookSwitch;
    protected FacebookController mFacebookController;
    private CallbackManager mFacebookCallbackManager;
    private boolean showSalutation = true;

    /**
     * Holds field ids such as DOB that should be hidden; it is filled by updateHiddenFields and
     * read once in onCreateView.
     */
    protected ArrayList<Integer> mHiddenFields;
    @Retention(RetentionPolicy.SOURCE)
    protected @interface RequiredField {}

    /**
     * Value put into mHiddenFields to hide the whole date-of-birth row.
     */
    protected static final int DOB = 0;

    public AccountFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.account_fragment, container, false);

        // The list is created before updateHiddenFields runs so an override can add to it; it is
        // rebuilt each time the view is created.
        mHiddenFields = new ArrayList<>();
        updateHiddenFields();

        // A new controller is made per view; onResume relies on it being set here before the first
        // load.
        mPersonController = new PersonController(getActivity(), new ErrorLocalization());

        mAvatar = (RoundedImageView) view.findViewById(R.id.la_account_overview_avatar_cell);

        mName = (TextView) view.findViewById(R.id.la_account_overview_name_cell);
        mDayOfBirth = (TextView) view.findViewById(R.id.la_account_overview_dob_cell);
        mAddressLine1 = (TextView) view.findViewById(R.id.la_account_overview_address1_cell);
        mAddressLine2 = (TextView) view.findViewById(R.id.la_account_overview_address2_cell);
        mPhone = (TextView) view.findViewById(R.id.la_account_overview_phone_cell);
        mEmail = (TextView) view.findViewById(R.id.la_account_overview_login_email_cell);
        mPassword = (TextView) view.findViewById(R.id.la_account_overview_login_password_cell);

        mFacebookView = view.findViewById(R.id.la_account_overview_facebook_view);
        mFacebookSwitch = (SwitchCompat) view.findViewById(R.id.la_account_overview_facebook_switch);



        // The Facebook section stays hidden unless the module is enabled, because only
        // setupFacebookConnect makes it visible again.
        mFacebookView.setVisibility(View.GONE);
        if (Modules.getInstance(getContext()).FACEBOOK()) {
            setupFacebookConnect();
        }

        activateAccountEdit(view);

        // Hides the enclosing dob layout, not just the text cell, so the edit button and label
        // disappear with it.
        if(mHiddenFields.contains(DOB)) {
            View textView = view.findViewById(R.id.la_account_overview_dob_layout);
            textView.setVisibility(View.GONE);
        }

        mLogoutButton = (Button) view.findViewById(R.id.la_account_overview_logout_button);
        mLogoutButton.setOnClickListener(new LogoutButtonHandler());

        return view;
    }

    // Optionally set no-salutation
    public void showSalutation(boolean value){
        this.showSalutation = value;
    }


    /**
     * With EDIT_ACCOUNT on, each edit button and the delete button get their own listener.
     * Otherwise the edit buttons become INVISIBLE and keep their layout space, while the delete
     * button is GONE and frees its space.
     */
    protected void activateAccountEdit(View view) {
        ImageButton nameEdit = (ImageButton) view.findViewById(R.id.la_account_overview_name_edit);
        ImageButton dateOfBirthEdit = (ImageButton) view.findViewById(R.id.la_account_overview_dob_edit);
        ImageButton addressEdit = (ImageButton) view.findViewById(R.id.la_account_overview_address_edit);
        ImageButton phoneEdit = (ImageButton) view.findViewById(R.id.la_account_overview_phone_edit);
        ImageButton emailEdit = (ImageButton) view.findViewById(R.id.la_account_overview_login_email_edit);
        ImageButton passwordEdit = (ImageButton) view.findViewById(R.id.la_account_overview_login_password_edit);

        Button deleteButton = (Button) view.findViewById(R.id.la_account_overview_delete_button);

        if (Modules.getInstance(getActivity()).EDIT_ACCOUNT()) {
            nameEdit.setOnClickListener(new OnEditNameClickListener());
            dateOfBirthEdit.setOnClickListener(new OnEditDobClickListener());
            addressEdit.setOnClickListener(new OnEditAddressClickListener());
            phoneEdit.setOnClickListener(new OnEditPhoneClickListener());
            emailEdit.setOnClickListener(new OnEditEmailClickListener());
            passwordEdit.setOnClickListener(new OnEditPasswordClickListener());
            deleteButton.setOnClickListener(new DeleteButtonHandler());
        } else {
            nameEdit.setVisibility(View.INVISIBLE);
            dateOfBirthEdit.setVisibility(View.INVISIBLE);
            addressEdit.setVisibility(View.INVISIBLE);
            phoneEdit.setVisibility(View.INVISIBLE);
            emailEdit.setVisibility(View.INVISIBLE);
            passwordEdit.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Both controllers are checked for null because onStop can run without onCreateView having
        // made them, and the Facebook controller exists only when the module is on.
        if (mPersonController != null) {
            mPersonController.stop();
        }
        if (mFacebookController != null) {
            mFacebookController.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from one of the edit activities shows the changed
        // data without extra wiring.
        mPersonController.loadPerson(new PersonControllerHandler(), true);
    }


    @Override
    protected void onScreenViewEvent() {
        // Screen-view analytics send two fixed category dimensions along with the profile screen
        // name.
        HashMap<String, String> dimensions = new HashMap<>();
        dimensions.put("screenCategory1", "Mijn Account");
        dimensions.put("screenCategory2", "Mijn Gegevens");
        MeasureFactory.screenView(getContext(), R.string.ga_account_profile, dimensions);
    }


    /**
     * Only a completed load refreshes the screen. Failure and no-connection callbacks are ignored,
     * so the cells keep their previous contents.
     */
    protected class PersonControllerHandler implements PersonController.PersonControllerListener {
        @Override
        public void onLoadingCompleted() {
            updatePersonData();
        }

        @Override
        public void onLoadingFailed(String message) {
        }

        @Override
        public void onNoConnection() {
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The manager gets the login result here; it is the same instance passed to connect, so
        // this is how the connect callbacks are reached.
        if (mFacebookCallbackManager != null) {
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void setupFacebookConnect() {
        mFacebookView.setVisibility(View.VISIBLE);
        // One CallbackManager is kept per view creation and reused for every connect attempt from
        // the switch.
        mFacebookCallbackManager = CallbackManager.Factory.create();
        mFacebookController = new FacebookController(getContext());
        updateFacebookSwitch();
    }

    protected void updateFacebookSwitch() {
        mPerson = mPersonController.getLoadedPerson();
        // Setting checked while a listener is attached would fire onCheckedChanged and send a
        // connect or delete request. The listener is therefore removed, the state set, and a fresh
        // listener attached.
        mFacebookSwitch.setOnCheckedChangeListener(null);
        mFacebookSwitch.setChecked(mPerson.isConnectedToFacebook());
        mFacebookSwitch.setOnCheckedChangeListener(new OnFacebookCheckChangeListener());
    }

    protected void showMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Checking the switch starts a Facebook connect and unchecking removes the connection. Each
     * result callback sets the switch to the actual outcome with the same detach, set, reattach
     * pattern.
     */
    protected class OnFacebookCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                MeasureFactory.uiInteraction(getActivity(), MeasureFactory.UI_INTERACTION_TYPE_SWITCH, R.string.ga_label_facebook_connected, getActivity().getString(R.string.ga_category_account), getActivity().getString(R.string.ga_action_cta_click), getActivity().getString(R.string.ga_label_facebook_connected));
                // The fragment and callback manager are passed so the login UI can return through
                // onActivityResult into this flow.
                mFacebookController.connect(AccountFragment.this, mFacebookCallbackManager, new FacebookController.OnFacebookConnect() {
                    @Override
                    public void onCompleted() {
                        mFacebookSwitch.setOnCheckedChangeListener(null);
                        mFacebookSwitch.setChecked(true);
                        mFacebookSwitch.setOnCheckedChangeListener(new OnFacebookCheckChangeListener());
                        Toast.makeText(getActivity(), getResources().getString(R.string.la_account_overview_facebook_connect_connected), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(String message) {
                        mFacebookSwitch.setOnCheckedChangeListener(null);
                        // A failed connect turns the switch back off and toasts the message it
                        // received.
                        mFacebookSwitch.setChecked(false);
                        mFacebookSwitch.setOnCheckedChangeListener(new OnFacebookCheckChangeListener());
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNoLoginFound(JSONObject object) {
                        mFacebookSwitch.setOnCheckedChangeListener(null);
                        // When no matching login is found, the switch is turned back off and a
                        // generic error text is shown instead of the payload.
                        mFacebookSwitch.setChecked(false);
                        mFacebookSwitch.setOnCheckedChangeListener(new OnFacebookCheckChangeListener());
                        Toast.makeText(getActivity(), getResources().getString(R.string.la_account_overview_facebook_connect_error), Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                mFacebookController.deleteConnect(new FacebookController.OnDeleteConnect() {
                    @Override
                    public void onCompleted() {
                        // These callbacks touch views only while an activity exists, is not
                        // finishing and the fragment is still added.
                        if (getActivity() != null) {
                            if (!getActivity().isFinishing() && isAdded()) {
                                mFacebookSwitch.setOnCheckedChangeListener(null);
                                mFacebookSwitch.setChecked(false);
                                mFacebookSwitch.setOnCheckedChangeListener(new OnFacebookCheckChangeListener());
                                // After the link is removed, the user is told about resetting the
                                // password.
                                showPasswordResetAlert();
                            }
                        }
                    }

                    @Override
                    public void onFailed(String message) {
                        if (getActivity() != null) {
                            if (!getActivity().isFinishing() && isAdded()) {
                                mFacebookSwitch.setOnCheckedChangeListener(null);
                                // A failed removal puts the switch back on, since the connection
                                // still exists.
                                mFacebookSwitch.setChecked(true);
                                mFacebookSwitch.setOnCheckedChangeListener(new OnFacebookCheckChangeListener());
                                showMessage(message);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the dialog through LinkingFactory and shows it with the tag "dialog"; OK only
     * dismisses it. Nothing is shown while the activity is finishing.
     */
    protected void showPasswordResetAlert() {
        if (!getActivity().isFinishing()) {
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), CustomDialog.getInstance());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(getResources().getString(R.string.la_account_overview_facebook_connect_removed_title));
            dialog.setMessage(getResources().getString(R.string.la_account_overview_facebook_connect_removed_message));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    protected void updatePersonData() {
        // Reads the person the controller has cached rather than a result passed in, so this
        // depends on loadPerson having completed.
        mPerson = mPersonController.getLoadedPerson();

        if (Modules.getInstance(getContext()).FACEBOOK()) {
            updateFacebookSwitch();

        }

        // When no person is loaded the cells keep their current text; only the Facebook switch
        // step above has run.
        if (mPerson != null){
            if (mPerson.getAvatarUrl() != null) {
                mAvatar.setImageUrl(mPerson.getAvatarUrl(), RequestManager.getImageLoader(getActivity()));
            }

            String name = mPerson.getFullName();
            // Gender 2 gets no salutation, 0 is male
            if (mPerson.getGender() != 2 && showSalutation) {
                String genderString;
                if (mPerson.getGender() == 0) {
                    genderString = getString(R.string.la_account_overview_title_male);
                } else {
                    genderString = getString(R.string.la_account_overview_title_female);
                }

                name = String.format("%1$s %2$s", genderString, name);
            }

            mName.setText(name);

            // Pattern gives the day without a leading zero, the full month name in the device
            // locale and a four-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.getDefault());
            mDayOfBirth.setText(sdf.format(mPerson.getDateOfBirth()));

            if (mPerson.getStreet().length() > 0) {
                mAddressLine1.setText(mPerson.getFullAddress());
                mAddressLine2.setText(mPerson.getFullZipCode());
            } else {
                mAddressLine1.setText(getResources().getString(R.string.la_account_overview_address_unknown));
            }

            // An empty phone number shows a placeholder text instead of a blank cell.
            if (mPerson.getPhoneNumber().length() > 0) {
                mPhone.setText(mPerson.getPhoneNumber());
            } else {
                mPhone.setText(getString(R.string.la_account_overview_phonenumber_unknown));
            }

            // Email
            mEmail.setText(mPerson.getEmail());
        }
    }

    /**
     * Empty hook; overrides add ids such as DOB to mHiddenFields. It runs in onCreateView before
     * any hidden-field check.
     */
    protected void updateHiddenFields(){}

    /**
     * Each edit listener builds an explicit intent for its edit activity and passes it through
     * LinkingFactory.getIntent before starting it.
     */
    protected class OnEditNameClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), AccountEditNameActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(),intent));
        }
    }

    protected class OnEditDobClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), AccountEditDobActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(),intent));
        }
    }

    protected class OnEditAddressClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), AccountEditAddressActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(),intent));
        }
    }

    protected class OnEditPhoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), AccountEditPhoneActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(),intent));
        }
    }

    protected class OnEditEmailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), AccountEditEmailActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(),intent));
        }
    }

    protected class OnEditPasswordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), AccountEditPasswordActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(),intent));
        }
    }

    /**
     * Order matters. The tap is recorded and the button disabled against repeat taps, then the
     * account is logged out and the content update is broadcast. Last, the screen either finishes
     * or asks its host to load the home fragment.
     */
    protected class LogoutButtonHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MeasureFactory.uiInteraction(getContext(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_account_logout_button);
            // Disable the button
            mLogoutButton.setEnabled(false);
            Account.logout(getActivity());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("HomeActivity:ContentUpdated"));
            // The extra is read from the hosting activity's launch intent and defaults to false,
            // so by default the host receives "loadHomeFragment".
            if (getActivity().getIntent().getBooleanExtra("finishOnLogout", false)) {
                getActivity().finish();
            }else{
                Intent intent = new Intent("loadHomeFragment");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Only records the tap and opens AccountDeleteActivity; the deletion itself is not done here.
     */
    protected class DeleteButtonHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            MeasureFactory.uiInteraction(getActivity(), MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_label_delete_account, getString(R.string.ga_category_account), getString(R.string.ga_action_cta_click), getString(R.string.ga_label_delete_account));
            Intent intent = new Intent(getActivity(), AccountDeleteActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(),intent));
        }
    }
}
