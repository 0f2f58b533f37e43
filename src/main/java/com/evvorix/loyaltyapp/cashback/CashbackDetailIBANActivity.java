/*
 * Shows the payout bank account (IBAN and holder name) for one cashback and sends the user on to
 * CashbackCompleteActivity. onCreate reads the cashback and its code list from saved state or the
 * intent, then hides the content. onResume asks IbanController for the stored account until a
 * result has made the content visible. updateContent shows either the stored account as read-only
 * labels with an edit button, or the input fields. On submit, the holder and IBAN are validated;
 * unchanged values go straight to the done page, otherwise updateIban runs first. mIban is shared
 * by all of these steps: it is set by the fetch, set again before an update, cleared on each
 * update failure and passed on to the done page.
 */
package com.evvorix.loyaltyapp.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.cashback.model.cashback.CashBackFullModel;
import com.evvorix.loyaltyapp.person.controller.IbanController;
import com.evvorix.loyaltyapp.person.model.IbanModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;

import java.util.ArrayList;

public class CashbackDetailIBANActivity extends BaseActivity {

	/**
	 * Key for the code list in intent extras and saved state; onCreate reads from a source only
	 * when both this key and CASHBACK_TAG are present.
	 */
	public static final String CASHBACK_CODE_TAG = "cashbackCode";
	/**
	 * TAG for debug
	 */
	private static final String TAG = "CashbackDetailIBANActivity";
	/**
	 * Key of the cashback in intent extras and saved state
	 */
	public final static String CASHBACK_TAG = "cashback";




	/**
	 * Supplies the toolbar title and is forwarded unchanged to the complete page.
	 */
	protected CashBackFullModel mCashback;
	protected IbanController mIbanController;
	/**
	 * Account last fetched or submitted; null when none is stored or after a failed update, and
	 * compared against the fields on submit to skip an unchanged update.
	 */
	protected IbanModel mIban;
	/**
	 * When true, submit goes straight to the done page without reading the fields, and onResume
	 * logs the check screen instead of the update screen; OnEdit sets it to false.
	 */
	protected boolean mCode;
	protected View mContentView;
	protected TextInputLayout mAccountHolder;
	protected TextInputLayout mAccountNumber;
	protected ArrayList<String> mCodes;
	private Button mEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cashback_detail_iban_activity);

		// Saved state wins over the intent, so a recreated activity keeps what onSaveInstanceState
		// stored.
		if (savedInstanceState != null && savedInstanceState.containsKey(CASHBACK_TAG)  && savedInstanceState.containsKey(CASHBACK_CODE_TAG)) {
			this.mCashback = savedInstanceState.getParcelable(CASHBACK_TAG);
			this.mCodes= savedInstanceState.getStringArrayList(CASHBACK_CODE_TAG);

		} else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(CASHBACK_TAG)
				&& getIntent().getExtras().containsKey(CASHBACK_CODE_TAG)) {
			this.mCashback = getIntent().getParcelableExtra(CASHBACK_TAG);
			this.mCodes = getIntent().getStringArrayListExtra(CASHBACK_CODE_TAG);
		}

		//finish if no cashback found
		if (mCashback==null) {
			finish();
		}


		// Must run after mCashback is loaded, because the title comes from it.
		updateActionBar();

		this.mContentView = findViewById(R.id.la_cashback_iban_activity_frame);
		this.mEdit= (Button) findViewById(R.id.la_cashback_iban_activity_submit_edit);
		this.mAccountHolder = (TextInputLayout) findViewById(R.id.la_cashback_iban_activity_accountholder);
		this.mAccountNumber = (TextInputLayout) findViewById(R.id.la_cashback_iban_activity_accountnumber);
		if (this.mAccountNumber != null && this.mAccountNumber.getEditText() != null) {
			// Inserts grouping spaces while the user types; validateIban strips them again.
			this.mAccountNumber.getEditText().addTextChangedListener(new IbanTextSpacer());
		}



		// Stays hidden until the fetch answers; onResume uses this visibility as its flag for
		// whether the fetch is still needed.
		this.mContentView.setVisibility(View.INVISIBLE);
		this.mIbanController = new IbanController(this);





	}

	/**
	 * Called by GetIbanListener once the fetch reports an account or none. With a stored account
	 * and mCode false, it shows labels, hides the inputs and offers edit; otherwise the inputs
	 * stay visible.
	 */
	protected void updateContent() {
		// The edit button is shown again only in the stored-account branch below.
		mEdit.setVisibility(View.GONE);
		mContentView.setVisibility(View.VISIBLE);

		TextView description = (TextView) findViewById(R.id.la_cashback_iban_activity_description);
		if (description != null) {
			description.setText(String.format(getString(R.string.la_cashback_detail_iban_activity_safety_message),
					getString(R.string.la_cashback_company)));
		}

		Button submit = (Button) findViewById(R.id.la_cashback_iban_activity_submit);
		if (submit != null) {
			submit.setOnClickListener(new onIbanSubmitted());
		}
		// show the stored IBAN instead of the input fields
		if (!this.mCode && this.mIban != null) {
			TextView ibanText = (TextView) findViewById(R.id.la_cashback_iban_activity_accountnumber_label);
			TextView nameText = (TextView) findViewById(R.id.la_cashback_iban_activity_accountholder_label);

			if (ibanText != null && nameText != null) {
				ibanText.setVisibility(View.VISIBLE);
				nameText.setVisibility(View.VISIBLE);

				nameText.setText(getString(R.string.la_cashback_detail_iban_overview_activity_name, this.mIban.getName()));
				ibanText.setText(getString(R.string.la_cashback_detail_iban_overview_activity_iban, Utils.formatIban(this.mIban.getIBAN())));
			}

			this.mAccountNumber.setVisibility(View.GONE);
			mAccountHolder.setVisibility(View.GONE);

			if (mEdit!=null) {
				mEdit.setVisibility(View.VISIBLE);
				mEdit.setOnClickListener(new OnEdit(mEdit, nameText, ibanText));
			}
		}


		// Also fills the hidden inputs, so OnEdit reveals them prefilled and an untouched resubmit
		// matches mIban and skips the update.
		if (mIban!=null)
			setFieldsByIbanModel(mIban);
	}

	protected void updateActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && this.mCashback!=null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(this.mCashback.getTitle());
		}
	}

	/**
	 * Relies on both layouts having been found in onCreate; the IBAN is shown with
	 * Utils.formatIban spacing.
	 */
	protected void setFieldsByIbanModel(IbanModel ibanModel) {
		if (this.mAccountHolder.getEditText()!=null && this.mAccountNumber.getEditText()!=null) {
			this.mAccountHolder.getEditText().setText(ibanModel.getName());
			this.mAccountNumber.getEditText().setText(Utils.formatIban(ibanModel.getIBAN()));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.mCode) {
			MeasureFactory.screenView(this, R.string.ga_cashback_check_iban);
		} else {
			MeasureFactory.screenView(this, R.string.ga_cashback_update_iban);
		}
		// Fetched on resume until the content has been shown. The result is what makes the content visible.
		if (this.mContentView.getVisibility() != View.VISIBLE) {
			this.mIbanController.getIban(new GetIbanListener());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the first branch of onCreate; both keys are always written, even when a value
		// is null.
		outState.putParcelable(CASHBACK_TAG,this.mCashback);
		outState.putStringArrayList(CASHBACK_CODE_TAG,this.mCodes);
	}

	private boolean validateAccountHolder(String accountholder) {
		return Validate.isName(accountholder);
	}

	private boolean validateIban(String iban) {
		// Spaces added by IbanTextSpacer or typed by the user are removed before checking.
		return Validate.isIBAN(iban.replaceAll(" ", ""));
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * mIban is set before the request so that a successful onCompleted passes the submitted
	 * account to the done page; every failure callback resets it to null, so a later submit is not
	 * compared against values that were never saved. The two flags of onInvalidIban are not read.
	 */
	private void ibanSubmitted(final String accountHolder, final String iban) {
		this.mIban = new IbanModel(iban, accountHolder);
		new IbanController(this).updateIban(iban, accountHolder, new IbanController.UpdateIbanInterface() {
			@Override
			public void onCompleted(IbanModel iban) {
				toDonePage();

			}

			@Override
			public void onRequireLogin() {
				// The activity stays open underneath the registration screen.
				startActivity(LinkingFactory.getIntent(CashbackDetailIBANActivity.this, new Intent(CashbackDetailIBANActivity.this, RegisterActivity.class)));
			}

			@Override
			public void onInvalidIban(boolean arg0, boolean arg1) {
				showSnackBar(getString(R.string.la_cashback_detail_iban_activity_error_not_valid_iban));
				mIban = null;
			}

			@Override
			public void onIbanUpdatedTooFast() {
				showSnackBar(getString(R.string.la_cashback_detail_iban_activity_error_max_tries));
				mIban = null;
			}

			@Override
			public void onIbanUsedBefore() {
				showSnackBar(getString(R.string.la_cashback_detail_iban_activity_error_used));
				mIban = null;
			}

			@Override
			public void onFailed(String message) {
				showSnackBar(message);
				mIban = null;
			}
		});
	}

	protected void showSnackBar(String message) {
		// Skips the snackbar when a callback arrives after the activity has begun finishing.
		if (!isFinishing()) {
			Snackbar.make(findViewById(R.id.la_cashback_iban_activity_lineare_frame), message, Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Forwards the cashback, mIban under "iban" and the codes, then finishes, so going back does
	 * not return here.
	 */
	protected void toDonePage() {
		MeasureFactory.uiInteraction(this, MeasureFactory.UI_INTERACTION_TYPE_BUTTON, R.string.ga_cashback_check_iban_continue_button);
		Intent iban = new Intent(CashbackDetailIBANActivity.this, CashbackCompleteActivity.class);
		iban.putExtra(CASHBACK_TAG, this.mCashback);
		iban.putExtra("iban", this.mIban);
		iban.putExtra(CASHBACK_CODE_TAG, this.mCodes);
		startActivity(LinkingFactory.getIntent(this, iban));
		finish();
	}

	protected class onIbanSubmitted implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!mCode) {
				if (mAccountHolder.getEditText() != null && mAccountNumber.getEditText() != null) {
					String submittedIban = mAccountNumber.getEditText().getText().toString();
					// The name is upper-cased and written back, so the field shows exactly what is
					// validated and sent.
					String submittedAccountHolder = mAccountHolder.getEditText().getText().toString().toUpperCase();
					mAccountHolder.getEditText().setText(submittedAccountHolder);

					if (validateAccountHolder(submittedAccountHolder)) {
						if (validateIban(submittedIban)) {
							mAccountNumber.setError(null);
							// The compact form is used both for the comparison with the stored
							// IBAN and for the update request.
							submittedIban = submittedIban.replaceAll(" ", "");
							// An unchanged IBAN and holder name skip the update request.
							if (mIban != null && mIban.getIBAN().equals(submittedIban) && submittedAccountHolder.equals(mIban.getName())) { //iban is already correct and default, to thank you page
								toDonePage();
							} else {
								ibanSubmitted(submittedAccountHolder, submittedIban);
							}

						} else {
							mAccountNumber.setError(getString(R.string.la_cashback_detail_iban_activity_accountnumber_error));
						}
					} else {
						// With an invalid name, the IBAN is checked as well, so both errors appear
						// together in one tap.
						mAccountHolder.setError(getString(R.string.la_cashback_detail_iban_activity_accountholder_error));
						if (!validateIban(submittedIban)) {
							mAccountNumber.setError(getString(R.string.la_cashback_detail_iban_activity_accountnumber_error));
						}
					}

				}
			} else {
				toDonePage();
			}
		}
	}

	/**
	 * Appends a space when typing forward reaches length 2 or 5. For example, typing "AB" gives
	 * "AB ", then "AB 12" gives "AB 12 "; longer input gets no more spaces.
	 */
	protected class IbanTextSpacer implements TextWatcher {
		private boolean backspace = false;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Reset on each edit, so only the current change decides.
			this.backspace = false;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A count of 0 means characters were only removed. Skipping the append stops deleting
			// the space at length 3 back to 2 from re-adding it at once.
			if (count == 0) {
				this.backspace = true;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!this.backspace) {
				int length = s.length();

				if (length == 2 || length == 5) {
					// The append fires the watcher again at length 3 or 6, which match neither
					// case, so it does not repeat.
					s.append(" ");
				}
			}
		}
	}

	/**
	 * Both onCompleted and onNotSet reveal the content; login and failure leave it hidden, so the
	 * next onResume fetches again.
	 */
	protected class GetIbanListener implements IbanController.GetIbanInterface {

		@Override
		public void onCompleted(IbanModel iban) {
			mIban = iban;
			updateContent();
		}

		@Override
		public void onNotSet() {
			updateContent();
		}

		@Override
		public void onRequireLogin() {
			startActivity(LinkingFactory.getIntent(CashbackDetailIBANActivity.this, new Intent(CashbackDetailIBANActivity.this, RegisterActivity.class)));
		}

		@Override
		public void onFailed(String message) {
			Toast.makeText(CashbackDetailIBANActivity.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Swaps the read-only labels for the prefilled inputs and clears mCode, so the next submit
	 * validates and may send an update.
	 */
	protected class OnEdit implements View.OnClickListener {


		private final Button edit;
		private final TextView iban;
		private final TextView name;

		public OnEdit(Button editView, TextView name, TextView iban) {
			edit = editView;
			this.iban = iban;
			this.name = name;
		}

		@Override
		public void onClick(View v) {
			edit.setVisibility(View.GONE);
			iban.setVisibility(View.GONE);
			name.setVisibility(View.GONE);
			mCode = false;
			mAccountHolder.setVisibility(View.VISIBLE);
			mAccountNumber.setVisibility(View.VISIBLE);
			mEdit.setVisibility(View.GONE);
		}
	}
}
