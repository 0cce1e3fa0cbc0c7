/*
 * Lets the user pick a non-online payment method for a delivery order, enter that method's
 * details, and return the updated session to the caller. onCreate restores or reads the session,
 * restaurant and timeout calendar, drops online methods from the restaurant's list, and builds one
 * tappable row per remaining method, checking the row that matches the session's current method.
 * Tapping a row sets selectedPaymentMethod and shows dialog 50, which onPrepareDialog fills
 * through populateDialog with cash, bank check, restaurant check or free-notes fields. The proceed
 * button validates those fields and either shows error dialog 60 or stores the method in the
 * session and finishes with RESULT_OK.
 */
package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AccentStripper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import unnamed.R;
import unnamed.GtmEventTracker;

public class PaymentMethodDeliveryActivity extends BaseActivity {

	// UI controls
	TextView titleView;
	/**
	 * Receives the method rows and the 1dp dividers between them, in display order.
	 */
	LinearLayout methodsContainer;
	/**
	 * The dialog for id 50. It is assigned in onCreateDialog, onPrepareDialog and populateDialog,
	 * and the dialog's button handlers dismiss through this field.
	 */
	Dialog dialog;
	ViewGroup rootView;
	EditText amountField;
	/**
	 * The restaurant's payment methods after onCreate removes the online ones. The row click
	 * handler searches only this list.
	 */
	ArrayList<PaymentMethod> paymentMethods;
	EditText notesField;
	/**
	 * These fields, like amountField and notesField, are looked up again each time populateDialog
	 * runs, so they always refer to the views of the current dialog content.
	 */
	EditText rutField, accountField, checkSerialField;
	Spinner bankSpinner;
	EditText checkValueField, completeWithField;
	Spinner quantitySpinner;

	// Color
	private int textColor, selectedTextColor;

	// Variables
	ArrayList<RelativeLayout> rowLayouts = new ArrayList<RelativeLayout>();
	/**
	 * Stays null until a row is tapped. populateDialog and isSelectedMethod dereference it, so
	 * dialog 50 is only shown from the row click handler, after this is set.
	 */
	PaymentMethod selectedPaymentMethod = null;

	// Flag that indicates if the user language is Portuguese
	boolean isPortuguese = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_method_delivery);

		rootView = (ViewGroup) this.findViewById(R.id.root_layout);

		// Get colors
		textColor = getResources().getColor(R.color.payment_method_text);
		selectedTextColor = getResources().getColor(R.color.payment_method_selected_text);

		// Get bundle
		Intent intent = getIntent();
		// On recreation, state comes from the bundle written by onSaveInstanceState. The timeout
		// check then runs at once against the calendar saved when the activity went away.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState
					.getSerializable("extra_session");
			restaurant = (Restaurant) savedInstanceState
					.getSerializable("extra_restaurant");
			calendar = (Calendar) savedInstanceState
					.getSerializable("calendar_timeout");
			applyLoginResult();
		} else {
			restaurant = (Restaurant) intent
					.getSerializableExtra("extra_restaurant");
			session = (Session) intent
					.getSerializableExtra("extra_session");
			// On a fresh start, the timeout window begins now.
			calendar = Calendar.getInstance();
		}

		paymentMethods = restaurant.getPaymentMethods();

		setupCustomActionBar(getString(R.string.payment_methods), false, rootView, false);

		titleView = (TextView) findViewById(R.id.title_text);
		titleView.setTypeface(robotoRegular);

		methodsContainer = (LinearLayout) findViewById(R.id.payment_methods_container);

		// The locale decides only which description is shown. Selection matching compares against
		// both descriptions, so it works in either language.
		isPortuguese = getResources().getConfiguration().locale.getLanguage()
				.equalsIgnoreCase("pt");

		// Rows get 10dp side margins converted to pixels, e.g. density 2.0 gives 20px on each
		// side.
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params2.setMargins((int) (10 * displayMetrics.density), 0,
				(int) (10 * displayMetrics.density), 0);

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ArrayList<PaymentMethod> onlinePaymentMethods = new ArrayList<PaymentMethod>();
		for (int i = 0; i < paymentMethods.size(); ++i) {
			if (paymentMethods.get(i).isOnline()) {
				onlinePaymentMethods.add(paymentMethods.get(i));
			}
		}
		// After removal, the rows and the click lookup only ever see offline methods.
		paymentMethods.removeAll(onlinePaymentMethods);

		// A single method gets the single-row background and no divider. With several methods the
		// first row gets the top background, the last gets the bottom one, and the rest get the
		// middle one.
		if (paymentMethods.size() == 1) {
			RelativeLayout row = new RelativeLayout(this);
			row.addView(inflater
					.inflate(R.layout.payment_method_row, rootView, false));

			TextView label = (TextView) row.findViewById(R.id.payment_method_label);
			ImageView checkMark = (ImageView) row
					.findViewById(R.id.payment_method_check);
			checkMark.setVisibility(View.INVISIBLE);

			if (isPortuguese) {
				label.setText((paymentMethods.get(0).getDescriptionPT()));
			} else {
				label.setText(paymentMethods.get(0).getDescriptionES());
			}

			styleRow(row);

			row.setBackgroundResource(R.drawable.row_background_single);

			methodsContainer.addView(row, params2);
			rowLayouts.add(row);
		} else if (paymentMethods.size() > 1) {
			for (int index = 0; index < paymentMethods.size(); ++index) {
				RelativeLayout row = new RelativeLayout(this);
				row.addView(inflater
						.inflate(R.layout.payment_method_row, rootView, false));

				TextView label = (TextView) row.findViewById(R.id.payment_method_label);
				ImageView checkMark = (ImageView) row
						.findViewById(R.id.payment_method_check);
				checkMark.setVisibility(View.INVISIBLE);

				if (isPortuguese) {
					label.setText(paymentMethods.get(index).getDescriptionPT());
				} else {
					label.setText(paymentMethods.get(index).getDescriptionES());
				}

				styleRow(row);

				// A fresh 1dp divider is made for every row but is only added after rows that are
				// not last. For example, three methods give row, divider, row, divider, row.
				View view = new View(this);
				view.setBackgroundResource(R.color.divider);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						(int) (1 * displayMetrics.density));
				params.setMargins((int) (10 * displayMetrics.density), 0,
						(int) (10 * displayMetrics.density), 0);
				view.setLayoutParams(params);

				// With exactly two methods, index 1 is the last index, so it takes the bottom
				// branch and no divider follows it.
				if (index == 0) {
					row.setBackgroundResource(R.drawable.row_background_top);
					methodsContainer.addView(row, params2);
					methodsContainer.addView(view);
				} else if (index == paymentMethods.size() - 1) {
					row.setBackgroundResource(R.drawable.row_background_bottom);
					methodsContainer.addView(row, params2);
				} else {
					row.setBackgroundResource(R.drawable.row_background_middle);
					methodsContainer.addView(row, params2);
					methodsContainer.addView(view);
				}

				rowLayouts.add(row);
			}
		}

		// Select the current payment method if there is one
		if (session.getPaymentMethod() != null) {
			// Rows are matched by label text against both descriptions of the session's method.
			// Any row whose text equals either description is marked, so identical descriptions
			// would mark more than one row.
			for (int index = 0; index < rowLayouts.size(); ++index) {
				TextView label = (TextView) rowLayouts.get(index).findViewById(
						R.id.payment_method_label);
				ImageView checkMark = (ImageView) rowLayouts.get(index)
						.findViewById(R.id.payment_method_check);

				if (label.getText().equals(
						session.getPaymentMethod().getDescriptionES())
						|| label.getText().equals(
								session.getPaymentMethod().getDescriptionPT())) {
					label.setTextColor(selectedTextColor);
					label.setTypeface(robotoRegular);
					checkMark.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Adopts the session returned in the result intent before the base class handles the result.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		session = (Session) intent.getSerializableExtra("extra_session");
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/*
	 * Styles a row
	 */
	private void styleRow(RelativeLayout row) {
		// Get label
		final TextView label = (TextView) row.findViewById(R.id.payment_method_label);

		// Scale
		label.setTextSize((int) (getResources().getDimension(
				R.dimen.payment_method_text_size) / getResources().getDisplayMetrics().density));
		// Style
		label.setTextColor(textColor);
		// Rows start unselected, in light type and the plain color, and onCreate restyles the
		// matching row. The size set above turns the pixel dimension back into a dp value by
		// dividing by density, e.g. 32px at density 2.0 gives 16, which setTextSize reads as sp.
		label.setTypeface(robotoLight);

		// Set listener
		row.setOnClickListener(new View.OnClickListener() {
			// Finds the method whose Spanish or Portuguese description equals this row's label.
			// The loop does not break, so the last match wins, and card data is cleared for each
			// match.
			@Override
			public void onClick(View view) {
				// Get payment method
				for (int index = 0; index < paymentMethods.size(); ++index) {
					if (paymentMethods
							.get(index)
							.getDescriptionES()
							.equals(label.getText()
									.toString())
							|| paymentMethods
									.get(index)
									.getDescriptionPT()
									.equals(label
											.getText()
											.toString())) {
						selectedPaymentMethod = paymentMethods
								.get(index);

						// Clean credit card data in case it was set
						session.clearCreditCardData();
					}
				}
				// The first showDialog(50) creates the dialog through onCreateDialog, and every
				// call then runs onPrepareDialog. That is how the dialog content is rebuilt for
				// the newly selected method.
				showDialog(50);
			}
		});
	}

	/**
	 * Converts ApiConfig.maxAttempts from minutes to milliseconds, e.g. 5 would give 300000. If at
	 * least that much time has passed since calendar, it leaves with RESULT_CANCELED through
	 * onBackPressed. Otherwise it resets calendar to now, so the window restarts at each check.
	 */
	public void applyLoginResult() {
		Calendar now = Calendar.getInstance();
		long millisecondsTimeout = TimeUnit.MILLISECONDS.convert(
				ApiConfig.maxAttempts, TimeUnit.MINUTES);

		if ((now.getTime().getTime() - calendar.getTime().getTime()) >= millisecondsTimeout) {
			onBackPressed();
		} else {
			calendar = Calendar.getInstance();
		}
	}

	/**
	 * Runs the timeout check every time the activity returns to the foreground. On a fresh launch
	 * calendar was just set in onCreate, so the check passes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		applyLoginResult();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Only replaces the stored intent. Session and restaurant stay as onCreate read them.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	/**
	 * Both managed dialogs are removed so the system does not restore them. Dialog 50 needs
	 * selectedPaymentMethod, which is not saved in the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		removeDialog(60);
		removeDialog(50);
		savedInstanceState.putSerializable("extra_session", session);
		savedInstanceState.putSerializable("extra_restaurant",
				restaurant);
		// Stamps the save time, so a later restore measures how long the activity was away.
		calendar = Calendar.getInstance();
		savedInstanceState.putSerializable("calendar_timeout", calendar);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * The home/up button behaves exactly like back. Any other item goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean onBackPressed = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed = true;
			break;
		}

		if (onBackPressed) {
			this.onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Cancelling returns an empty intent, so the caller gets no session back and keeps its own.
	 */
	@Override
	public void onBackPressed() {
		// Back callback
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		this.finish();
	}

	/**
	 * Runs on every showDialog call. Only dialog 50 is repopulated here, and the error dialog is
	 * left to the base class.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (50 == id) {
			this.dialog = dialog;
			populateDialog(dialog);
		}
	}

	/**
	 * Id 60 reuses the base class's infoDialog, and the result of super.onCreateDialog is not
	 * used. Every error path sets dialogMessage before calling showDialog(60).
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (60 == id) {
			super.onCreateDialog(id);
			hideKeyboard();
			// The keyboard is hidden while the error is shown and forced back on when the error
			// dialog is dismissed, so the user can keep typing in dialog 50.
			infoDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							lManager.toggleSoftInput(
									InputMethodManager.SHOW_FORCED, 0);
						}
					});
			dialog = infoDialog;
		} else if (50 == id) {
			// The dialog is created empty and without a title. Its content is set each time in
			// populateDialog.
			this.dialog = new Dialog(this, R.style.payment_method_dialog);
			this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog = this.dialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@SuppressLint("NewApi")
	private void populateDialog(Dialog dialog) {
		this.dialog = dialog;

		// Setting the content view again replaces every view. That is why the fields below are
		// looked up again and the listeners are attached anew on each preparation.
		this.dialog.setContentView(R.layout.dialog_payment_method);
		// Not cancelable, so only the cancel and proceed buttons close it.
		this.dialog.setCancelable(false);

		final TextView titleText = (TextView) this.dialog.findViewById(R.id.dialog_title);
		if (isPortuguese) {
			titleText.setText(selectedPaymentMethod.getDescriptionPT());
		} else {
			titleText.setText(selectedPaymentMethod.getDescriptionES());
		}
		titleText.setTypeface(robotoRegular);		

		TextView notesLabel = (TextView) this.dialog.findViewById(R.id.notes_label);
		notesLabel.setTypeface(robotoLight);
		// Cash is detected by comparing either description with the localized cash string, and the
		// proceed handler later repeats this check. Renaming that string changes which branch runs.
		if (isSelectedMethod(R.string.cash)) {
			notesLabel.setText(getString(R.string.amount_label_text));
		} else {
			notesLabel.setText(getString(R.string.notes_label_text));
		}

		amountField = (EditText) this.dialog.findViewById(R.id.amount_field);
		amountField.setTypeface(robotoRegular);

		notesField = (EditText) this.dialog.findViewById(R.id.notes_field);
		notesField.setTypeface(robotoRegular);

		LinearLayout rutPaymentMethod = (LinearLayout) this.dialog.findViewById(R.id.bank_check_layout);
		TextView rutLabel = (TextView) this.dialog.findViewById(R.id.rut_label);
		TextView accountLabel = (TextView) this.dialog.findViewById(R.id.account_label);
		TextView checkSerialNumberLabel = (TextView) this.dialog.findViewById(R.id.check_serial_label);
		TextView bankLabel = (TextView) this.dialog.findViewById(R.id.bank_label);
		TextView checkValueLabel = (TextView) this.dialog.findViewById(R.id.check_value_label);
		TextView quantityLabel = (TextView) this.dialog.findViewById(R.id.quantity_label);
		rutLabel.setTypeface(robotoLight);
		accountLabel.setTypeface(robotoLight);
		checkSerialNumberLabel.setTypeface(robotoLight);
		bankLabel.setTypeface(robotoLight);
		checkValueLabel.setTypeface(robotoLight);
		quantityLabel.setTypeface(robotoLight);

		LinearLayout checkPaymentMethod = (LinearLayout) this.dialog.findViewById(R.id.restaurant_check_layout);
		accountField = (EditText) this.dialog.findViewById(R.id.account_field);
		checkSerialField = (EditText) this.dialog.findViewById(R.id.check_serial_field);
		rutField = (EditText) this.dialog.findViewById(R.id.rut_field);
		bankSpinner = (Spinner) this.dialog.findViewById(R.id.bank_spinner);
		checkValueField = (EditText) this.dialog.findViewById(R.id.check_value_field);
		completeWithField = (EditText) this.dialog.findViewById(R.id.complete_with_field);
		quantitySpinner = (Spinner) this.dialog.findViewById(R.id.quantity_spinner);

		// Check if the selected payment method is cash
		if (isSelectedMethod(R.string.cash)) {
			// Cash shows only the amount field and the keyboard.
			startTracking();

			notesField.setVisibility(View.GONE);
			amountField.setVisibility(View.VISIBLE);
			rutPaymentMethod.setVisibility(View.GONE);
			checkPaymentMethod.setVisibility(View.GONE);
			notesLabel.setVisibility(View.VISIBLE);

			// When the restaurant requires a payment amount, the hint is cleared.
			if (restaurant.getMandatoryPaymentAmount()) {
				amountField.setHint("");
			}

			// Prefills a previously stored positive amount, formatted with oneDecimalFormat, and
			// puts the cursor at the end.
			if (session.getPaymentMethod()	!= null	&& session.getPaymentMethod().getAmount() > 0) {
				amountField	.setText(String.valueOf(oneDecimalFormat.format(session.getPaymentMethod().getAmount())));
				amountField.setSelection(amountField.getText().length());
			}
		// Else, check if the selected payment method is bank check
		} else if (isSelectedMethod(R.string.bank_check)) {
			rutPaymentMethod.setVisibility(View.VISIBLE);
			
			// Prefill happens only when the stored RUT, account and serial are all non-empty. The
			// bank spinner is restored by the position saved on proceed.
			if (session.getPaymentMethod() != null && !session.getPaymentMethod().getPaymentMethodRUT().equals("") 
					&& !session.getPaymentMethod().getPaymentMethodBankAccount().equals("")
					&& !session.getPaymentMethod().getPaymentMethodCheckSerialNumber().equals("")
					&& !session.getPaymentMethod().getPaymentMethodCheckSerialNumber().equals("")) {
				rutField.setText(session.getPaymentMethod().getPaymentMethodRUT());
				accountField.setText(session.getPaymentMethod().getPaymentMethodBankAccount());
				checkSerialField.setText(session.getPaymentMethod().getPaymentMethodCheckSerialNumber());
				bankSpinner.setSelection(session.getPaymentMethod().getPaymentMethodBankEntity());
			}
			
			notesField.setVisibility(View.GONE);
			amountField.setVisibility(View.GONE);
			checkPaymentMethod.setVisibility(View.GONE);
			notesLabel.setVisibility(View.GONE);
			
			// Forces the soft keyboard on for the check fields.
			InputMethodManager lManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		// Else, check if the selected payment method is restaurant check
		} else if (isSelectedMethod(R.string.restaurant_check)) {
			// Restores value, complete-with text and quantity position when a check value was
			// stored earlier.
			checkPaymentMethod.setVisibility(View.VISIBLE);
			
			if (session.getPaymentMethod() != null && !session.getPaymentMethod().getPaymentMethodRestaurantValue().equals("")) {
				checkValueField.setText(session.getPaymentMethod().getPaymentMethodRestaurantValue());
				completeWithField.setText(session.getPaymentMethod().getPaymentMethodRestaurantCompleteWith());
				quantitySpinner.setSelection(session.getPaymentMethod().getPaymentMethodRestaurantQuantity());
			}

			notesField.setVisibility(View.GONE);
			amountField.setVisibility(View.GONE);
			rutPaymentMethod.setVisibility(View.GONE);
			notesLabel.setVisibility(View.GONE);
			
			InputMethodManager lManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else {
			// Any other method uses the free-text notes field.
			startTracking();

			notesField.setVisibility(View.VISIBLE);
			notesLabel.setVisibility(View.VISIBLE);
			
			// Stored notes are prefilled only when the stored method was not a check. Check
			// methods have notes built by the proceed handler, and those should not appear as
			// editable text.
			if (session.getPaymentMethod() != null && !session.getPaymentMethod().isBankOrRestaurantCheck()) {
				notesField.setText(String.valueOf(session.getPaymentMethod().getNotes()));
				notesField.setSelection(notesField.getText().length());				
			}
			
			amountField.setVisibility(View.GONE);
			rutPaymentMethod.setVisibility(View.GONE);
			checkPaymentMethod.setVisibility(View.GONE);
		}

		// Cancel closes the dialog without touching the session. selectedPaymentMethod keeps its
		// value.
		Button cancelButton = (Button) this.dialog.findViewById(R.id.cancel_button);
		cancelButton.setTypeface(robotoRegular);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					hideKeyboard();
				} catch (Exception e) {
					e.printStackTrace();
				}
				PaymentMethodDeliveryActivity.this.dialog.dismiss();
			}
		});

		// Each successful branch stores selectedPaymentMethod in the session, dismisses the dialog
		// and calls submitPayment. Each failing branch shows dialog 60 and leaves the dialog open.
		Button proceedToCheckoutButton = (Button) this.dialog.findViewById(R.id.proceed_button);
		proceedToCheckoutButton.setTypeface(robotoMedium);
		proceedToCheckoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				hideKeyboard();						

				// The branch is chosen as the dialog's layout was: either description must equal the
				// resource string for these checks to match.
				if (isSelectedMethod(R.string.cash)) {
					// The literal texts "", "0" and "0.0" count as no amount. They store 0 with
					// empty notes and submit without comparing against the total.
					if (amountField.getText().toString().equals("")
							|| amountField.getText().toString().equals("0")
							|| amountField.getText().toString().equals("0.0")) {
						selectedPaymentMethod.setAmount(0D);
						selectedPaymentMethod.setNotes("");
						session.setPaymentMethod(selectedPaymentMethod);
						PaymentMethodDeliveryActivity.this.dialog.dismiss();
						submitPayment();
					} else if (!AccentStripper.isNumeric(amountField.getText().toString().replace(",", "."))) {
						dialogMessage = getString(R.string.error_invalid_amount);
						showDialog(60);
					} else {
						// Commas become dots so "12,5" parses as 12.5.
						double amount = Double.parseDouble(amountField.getText().toString().replace(",", "."));
						// The total string loses its currency symbol and its commas become dots,
						// e.g. "$12,50" with symbol "$" gives 12.5. An amount equal to the total
						// passes, and only a smaller one is rejected.
						double total = Double.parseDouble(session.getTotal().replace(session.getCurrencySymbol(), "").replace(",", "."));
						
						if (total > amount) {
							dialogMessage = getString(R.string.error_amount_below_total);
							showDialog(60);
						} else {
							selectedPaymentMethod.setAmount(amount);
							selectedPaymentMethod.setNotes("");
							session.setPaymentMethod(selectedPaymentMethod);
							PaymentMethodDeliveryActivity.this.dialog.dismiss();
							submitPayment();
						}
					}
				} else if (isSelectedMethod(R.string.bank_check)) {
					// Checks run in this order: RUT present, account present, serial of 1 to 4
					// characters, bank selected. Only the first failure is reported.
					if (rutField.getText().toString().length() == 0) {
						dialogMessage = getString(R.string.error_missing_rut);
						showDialog(60);
					} else if (accountField.getText().toString().length() == 0) {
						dialogMessage = getString(R.string.error_missing_account);
						showDialog(60);
					} else if (checkSerialField.getText().length() > 4
							|| checkSerialField.getText().length() == 0) {
						dialogMessage = getString(R.string.error_invalid_check_serial);
						showDialog(60);
					} else if (bankSpinner.getSelectedItemId() == AdapterView.INVALID_ROW_ID) {
						dialogMessage = getString(R.string.error_missing_bank);
						showDialog(60);
					} else {
						// Notes are pipe-separated label and value pairs, with each value wrapped
						// in bold tags and double braces, e.g. "Rut: <b>{{123}}</b>|Cuenta
						// Corriente: <b>{{456}}</b>|...".
						String notes = "Rut: " + "<b>" + "{{" + rutField.getText().toString() + "}}" + "</b>" + "|"
								+ "Cuenta Corriente: " + "<b>" + "{{" + accountField.getText().toString() + "}}" + "</b>" + "|"
								+ "\u00daltimos 4 d\u00edgitos de cheque: " + "<b>" + "{{" + checkSerialField.getText().toString() + "}}" + "</b>" + "|"
								+ "Banco: " + "<b>" + "{{" + bankSpinner.getSelectedItem().toString() + "}}" + "</b>";
						
						selectedPaymentMethod.setPaymentMethodRUT(rutField.getText().toString());
						selectedPaymentMethod.setPaymentMethodBankAccount(accountField.getText().toString());
						selectedPaymentMethod.setPaymentMethodCheckSerialNumber(checkSerialField.getText().toString());
						// The spinner position, not its text, is stored so populateDialog can
						// restore the selection later.
						selectedPaymentMethod.setPaymentMethodBankEntity(bankSpinner.getSelectedItemPosition());
						selectedPaymentMethod.setNotes(notes);
						// Marks the notes as generated, which stops populateDialog from prefilling
						// them into the free-text field.
						selectedPaymentMethod.setBankOrRestaurantCheck(true);
						session.setPaymentMethod(selectedPaymentMethod);
						PaymentMethodDeliveryActivity.this.dialog.dismiss();
						submitPayment();
					}
				} else if (isSelectedMethod(R.string.restaurant_check)) {
					String total = session.getTotal().replace(session.getCurrencySymbol(), "").replace(",", ".");
					double value = 0;
					int quantity = 0;
					double completeWithAmount = 0;	
					
					// Parsing happens before validation. Text that is not a number in the value
					// or complete-with fields shows the invalid amount error.
					if (!quantitySpinner.getSelectedItem().toString().equals("")) {
						// An empty spinner text leaves quantity at 0.
						quantity = Integer.parseInt(quantitySpinner.getSelectedItem().toString());												
					}
					
					try {
						if (!checkValueField.getText().toString().equals("")) {
							value = Double.parseDouble(checkValueField.getText().toString());
						}
						
						if (!completeWithField.getText().toString().equals("")) {
							completeWithAmount = Double.parseDouble(completeWithField.getText().toString());
						}
					} catch (NumberFormatException e) {
						dialogMessage = getString(R.string.error_invalid_amount);
						showDialog(60);
						return;
					}
					
					// After parsing, the order is: check value present, quantity selected, then
					// coverage. Coverage fails when total > quantity * value + completeWith, e.g.
					// a total of 25 with 3 checks of 8 needs complete-with of at least 1.
					if (checkValueField.getText().toString().length() == 0) {
						dialogMessage = getString(R.string.error_missing_check_value);
						showDialog(60);
					} else if (quantitySpinner.getSelectedItemId() == AdapterView.INVALID_ROW_ID) {
						dialogMessage = getString(R.string.error_missing_quantity);
						showDialog(60);
					} else if (Double.parseDouble(total) > ((quantity * value) + completeWithAmount)) {
						dialogMessage = getString(R.string.error_checks_below_total);
						showDialog(60);
					} else {
						// "Total cheques" is value times quantity and leaves out the complete-with
						// amount.
						String notes = "Valor cheque: " + "<b>" + "{{" + checkValueField.getText().toString() + "}}" + "</b>" + "|" +
								   "Cantidad: " + "<b>" + "{{" + Integer.parseInt(quantitySpinner.getSelectedItem().toString()) + "}}" + "</b>" + "|" +
								   "Total cheques: " + "<b>" + "{{" + value * quantity + "}}" + "</b>";
						
						selectedPaymentMethod.setPaymentMethodRestaurantValue(checkValueField.getText().toString());
						selectedPaymentMethod.setPaymentMethodRestaurantQuantity(Integer.parseInt(quantitySpinner.getSelectedItem().toString()));
						selectedPaymentMethod.setPaymentMethodRestaurantCompleteWith(completeWithField.getText().toString());
						selectedPaymentMethod.setNotes(notes);
						selectedPaymentMethod.setBankOrRestaurantCheck(true);
						session.setPaymentMethod(selectedPaymentMethod);
						PaymentMethodDeliveryActivity.this.dialog.dismiss();
						submitPayment();
					}
				} else {
					// Other methods store the notes text as typed, which may be empty.
					selectedPaymentMethod.setNotes(notesField.getText().toString());
					session.setPaymentMethod(selectedPaymentMethod);
					PaymentMethodDeliveryActivity.this.dialog.dismiss();
					submitPayment();
				}
			}
		});


		// Every way of closing dialog 50 hides the keyboard.
		this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				hideKeyboard();
			}
		});
	}

	/**
	 * Toggles the soft keyboard with SHOW_FORCED. It is called for cash and the notes layout, and
	 * does nothing if the input service is missing.
	 */
	private void startTracking() {
		InputMethodManager lManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (lManager != null) {
			lManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * Uses amountField's window token. amountField is assigned in populateDialog, and every caller
	 * runs after dialog 50 has been populated, including the error dialog, which only opens from
	 * the proceed handler.
	 */
	private void hideKeyboard() {
		InputMethodManager lManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		lManager.hideSoftInputFromWindow(amountField.getWindowToken(), 0);
	}
	
	/**
	 * Whether the selected method's Spanish or Portuguese description equals the given string, so
	 * that the dialog's layout and the proceed handler pick the same branch.
	 */
	private boolean isSelectedMethod(int nameId) {
		return selectedPaymentMethod.getDescriptionES().equals(getString(nameId))
				|| selectedPaymentMethod.getDescriptionPT().equals(getString(nameId));
	}

	/**
	 * Reports the chosen method with the session and restaurant to the event tracker, then returns
	 * the updated session with RESULT_OK and closes the screen.
	 */
	private void submitPayment() {
		GtmEventTracker.getInstance().trackPaymentMethodChosen(this, session, restaurant, session.getPaymentMethod());

		Intent intent = new Intent();
		intent.putExtra("extra_session", session);
		setResult(RESULT_OK, intent);
		this.finish();
	}
}
