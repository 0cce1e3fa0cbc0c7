/*
 * Collects card details for an online payment and returns the outcome to the calling screen as an
 * activity result that carries the updated session. The UI type of the selected payment method
 * chooses one of three flows. The MercadoPago flow fetches the gateway's payment methods at start,
 * validates through a CardToken and returns only a token id. The Mundipagg and other-online flows
 * validate locally with CardValidator and return the whole card inside the session. While the
 * number is typed, a text watcher inserts group blanks and calls detectCardType, which sets
 * cardTypeName (read by validation and submit) and dims non-matching brand logos; a timestamp
 * shared with the base class closes an idle form on resume.
 */
package com.privodex.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mercadopago.core.MercadoPago;
import com.mercadopago.model.CardToken;
import com.mercadopago.model.Token;
import com.privodex.model.CreditCard;
import com.privodex.model.PaymentMethod;
import com.privodex.model.PaymentMethodOption;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.utils.CardValidator;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.CustomSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import unnamed.R;
import unnamed.OnSpinnerClosedListener;
import unnamed.GtmEventTracker;

/**
 * Expects the restaurant, session and selected payment method as serializable extras, under the
 * same keys it later uses to save and restore its state.
 */
public class PaymentMethodOnlineFormActivity extends BaseActivity
{
	ImageView paymentMethodImage;

	TextView cardNumberLabel;
	TextView cardNumberHintLabel;
	EditText cardNumberInput;
	TextView monthLabel;
	CustomSpinner monthSpinner;
	CustomSpinner yearSpinner;
	TextView expirationLabel;
	RelativeLayout formLayout;

	EditText cardholderNameInput;
	TextView cardholderNameLabel;
	EditText securityCodeInput;
	TextView securityCodeLabel;

	EditText identificationNumberInput;

	ImageView visaLogo;
	ImageView mastercardLogo;
	ImageView amexLogo;
	ImageView dinersLogo;
	ImageView naranjaLogo;
	ImageView nevadaLogo;
	ImageView argencardLogo;
	ImageView nativaLogo;

	Dialog amexDialog;

	Button payButton;

	ArrayList<String> monthNames;
	ArrayList<String> yearNames;

	/**
	 * Filled asynchronously by loadPaymentMethods and null until the gateway answers; while it is
	 * null, validateCardNumber reports a payment error.
	 */
	List<com.mercadopago.model.PaymentMethod> availablePaymentMethods;

	View.OnFocusChangeListener focusChangeListener;

	private MercadoPago mercadoPago;
	private CardToken cardToken;

	ProgressDialog progressDialog;

	String tokenId = "";
	/**
	 * Brand key set by setCardType on every change to the number; it picks the gateway method in
	 * the validators, the security-code rule and the card name saved with a card.
	 */
	String cardTypeName = "UNKNOWN";
	ViewGroup rootView;

	/**
	 * Selected option from the caller; when it is null all three type checks are false, so the
	 * submit handler does nothing.
	 */
	PaymentMethod paymentMethod;
	private boolean hasOnlyOnlinePayments;
	String identificationType = "";

	/**
	 * Count onItemSelected calls so that the call Android makes when a spinner first gets its
	 * adapter does not open the next picker.
	 */
	int monthSelectionCount = 0;
	int yearSelectionCount = 0;
	boolean skipNextYearOpen = false;
	/**
	 * Set when validation opens the month picker for a bad expiry date, so the error dialog's
	 * dismiss listener does not also raise the keyboard over it.
	 */
	boolean expiryDateInvalid = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_payment_method_online_form);

		rootView = (ViewGroup) findViewById(R.id.root_layout);

		Intent intent = getIntent();

		// A restored instance checks the saved timestamp at once, so a form restored after the
		// timeout closes immediately.
		if (savedInstanceState != null)
		{
			session = (Session) savedInstanceState.getSerializable("extra_session");
			restaurant = (Restaurant) savedInstanceState.getSerializable("extra_restaurant");
			paymentMethod = (PaymentMethod) savedInstanceState.getSerializable("payment_method_online_selected");
			hasOnlyOnlinePayments = savedInstanceState.getBoolean("has_only_online_payments");
			calendar = (Calendar) savedInstanceState.getSerializable("calendar_timeout");
			applyLoginResult();
		}
		else
		{
			restaurant = (Restaurant) intent.getSerializableExtra("extra_restaurant");
			session = (Session) intent.getSerializableExtra("extra_session");
			paymentMethod = (PaymentMethod) intent.getSerializableExtra("payment_method_online_selected");
			hasOnlyOnlinePayments = intent.getBooleanExtra("has_only_online_payments", false);
			calendar = Calendar.getInstance();
		}

		formLayout = (RelativeLayout) findViewById(R.id.form_layout);

		paymentMethodImage = (ImageView) findViewById(R.id.payment_method_image);

		cardNumberLabel = (TextView) findViewById(R.id.card_number_label);
		cardNumberLabel.setTypeface(robotoLight);

		cardNumberHintLabel = (TextView) findViewById(R.id.card_number_hint_label);
		cardNumberHintLabel.setTypeface(robotoLight);

		cardNumberInput = (EditText) findViewById(R.id.card_number_input);
		cardNumberInput.setTypeface(robotoLight);

		monthLabel = (TextView) findViewById(R.id.month_label);
		monthLabel.setTypeface(robotoLight);

		monthSpinner = (CustomSpinner) findViewById(R.id.month_spinner);
		yearSpinner = (CustomSpinner) findViewById(R.id.year_spinner);

		expirationLabel = (TextView) findViewById(R.id.expiration_label);
		expirationLabel.setTypeface(robotoLight);

		cardholderNameInput = (EditText) findViewById(R.id.cardholder_name_input);
		cardholderNameInput.setTypeface(robotoLight);
		cardholderNameInput.setFilters(new InputFilter[] { new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				// Any inserted text that contains a digit is dropped whole, because \\D+ only
				// matches text made entirely of non-digits; typing "Ana" passes, but pasting "Ana
				// 2" inserts nothing.
				if ( !source.equals("") && !source.toString().matches("\\D+") ) return "";
				else return source;
			}
		} });

		cardholderNameLabel = (TextView) findViewById(R.id.cardholder_name_label);
		cardholderNameLabel.setTypeface(robotoLight);

		securityCodeInput = (EditText) findViewById(R.id.security_code_input);
		securityCodeInput.setTypeface(robotoLight);

		securityCodeLabel = (TextView) findViewById(R.id.security_code_label);
		securityCodeLabel.setTypeface(robotoLight);

		identificationNumberInput = (EditText) findViewById(R.id.identification_number_input);
		identificationNumberInput.setTypeface(robotoLight);

		payButton = (Button) findViewById(R.id.pay_button);
		payButton.setTypeface(robotoRegular);

		startLogos();

		// Inserts or removes the blanks between the digit groups while the card number is typed
		cardNumberInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// count is 0 when characters were removed and none added. Deleting the blank after
				// a group leaves the text at a group boundary, so the digit before it goes too:
				// backspacing "4111 " gives "4111", which becomes "411".
				if ( count == 0 )
				{
					// Numbers starting with 3 use 4-6-5 grouping, so blanks sit after positions 4
					// and 11.
					if ( s.toString().startsWith("3") && (s.length() == 4 || s.length() == 11) )
					{
						String cardNumberText = cardNumberInput.getText().toString();
						cardNumberInput.setText(cardNumberText.substring(0, cardNumberText.length() - 1));
						cardNumberInput.setSelection(cardNumberInput.getText().toString().length());
					}
					else if ( (s.toString().startsWith("2") || s.toString().startsWith("4") || s.toString().startsWith("5") ) && (s.length() == 4 || s.length() == 9 || s.length() == 14) )
					{
						String cardNumberText = cardNumberInput.getText().toString();
						cardNumberInput.setText(cardNumberText.substring(0, cardNumberText.length() - 1));
						cardNumberInput.setSelection(cardNumberInput.getText().toString().length());
					}
				}
				else
				{
					// Text grew: a blank is appended when the length reaches a group boundary and
					// the cursor moves to the end. The setText call re-enters this watcher, but
					// the new length is one past the boundary, so no further blank is added.
					String cardNumberText = cardNumberInput.getText().toString();

					// Example: typing the fourth digit of "4111" yields "4111 "; a number starting
					// "3782" gets the same first blank, and its second one at length 11.
					if ( cardNumberText != null && (cardNumberText.startsWith("2") || cardNumberText.startsWith("3") || cardNumberText.startsWith("4") || cardNumberText.startsWith("5") ) && cardNumberText.length() == 4 )
					{
						cardNumberInput.setText(cardNumberInput.getText() + " ");
						cardNumberInput.setSelection(cardNumberInput.getText().length());
					}
					else if ( cardNumberText != null && cardNumberText.startsWith("3") && cardNumberText.length() == 11 )
					{
						cardNumberInput.setText(cardNumberInput.getText() + " ");
						cardNumberInput.setSelection(cardNumberInput.getText().length());
					}
					else if ( cardNumberText != null && (cardNumberText.startsWith("2") || cardNumberText.startsWith("4") || cardNumberText.startsWith("5") ) && ( cardNumberText.length() == 9 || cardNumberText.length() == 14 ) )
					{
						cardNumberInput.setText(cardNumberInput.getText() + " ");
						cardNumberInput.setSelection(cardNumberInput.getText().length());
					}
				}

				// Brand detection runs on every change, including deletions and the watcher's own
				// setText calls.
				detectCardType(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The spinners show these arrays unchanged; onOnlinePaymentClick parses the selected items
		// as integers for the MercadoPago token.
		monthNames =  new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.months)));
		yearNames =  new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.years)));

		MonthAdapter monthAdapter = new MonthAdapter(PaymentMethodOnlineFormActivity.this, R.layout.item_spinner, monthNames);
		YearAdapter yearAdapter = new YearAdapter(PaymentMethodOnlineFormActivity.this, R.layout.item_spinner, yearNames);
		monthSpinner.setAdapter(monthAdapter);
		yearSpinner.setAdapter(yearAdapter);

		try
		{
			// Only the MercadoPago flow needs the gateway's method list. isProd selects production
			// keys (case 0, handled by default) or staging keys (case 1). Each branch then picks
			// the key for the session's country, and any country other than ar or br uses the Cl
			// key.
			if(isMercadoPagoType())
			{
				switch (AppPreferences.isProd(this) ? 0 : 1)
				{
					case 1 :
						switch (session.returnCountryCode())
						{
							case "ar" :
								loadPaymentMethods(AppPreferences.getStgKeyAr(PaymentMethodOnlineFormActivity.this));
								break;
							case "br" :
								loadPaymentMethods(AppPreferences.getStgKeyBr(PaymentMethodOnlineFormActivity.this));
								break;
							default :
								loadPaymentMethods(AppPreferences.getStgKeyCl(PaymentMethodOnlineFormActivity.this));
								break;
						}
						break;
					default :
						switch (session.returnCountryCode())
						{
							case "ar" :
								loadPaymentMethods(AppPreferences.getProdKeyAr(PaymentMethodOnlineFormActivity.this));
								break;
							case "br" :
								loadPaymentMethods(AppPreferences.getProdKeyBr(PaymentMethodOnlineFormActivity.this));
								break;
							default :
								loadPaymentMethods(AppPreferences.getProdKeyCl(PaymentMethodOnlineFormActivity.this));
								break;
						}
						break;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			dialogMessage = getString(R.string.payment_error);
			showDialog(60);
		}

		cardNumberInput.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;

				// The keyboard's Next action on the card number moves on to the expiry month
				// picker instead of another text field.
				if (actionId == EditorInfo.IME_ACTION_NEXT)
				{
					monthSpinner.performClick();
					formLayout.requestFocus();
					handled = true;
				}

				return handled;
			}
		});

		monthSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The first call is the initial selection Android reports after setAdapter. From
				// the second call on, a chosen month opens the year picker unless skipNextYearOpen
				// asks for one skip, which is then cleared.
				monthSelectionCount++;
				if ( monthSelectionCount > 1 )
				{
					if ( !skipNextYearOpen )
					{
						yearSpinner.performClick();
					}
					else skipNextYearOpen = false;
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		monthSpinner.setOnSpinnerClosedListener(new OnSpinnerClosedListener()
		{
			@Override
			public void onSpinnerClosed()
			{
				// Closing a picker hides the keyboard and parks focus on the form layout, so no
				// text field keeps it.
				hideKeyboard(cardNumberInput);
				formLayout.requestFocus();
			}
		});

		yearSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// After the initial callback, choosing a year moves the user to the cardholder
				// name and forces the keyboard open.
				yearSelectionCount++;
				if ( yearSelectionCount > 1 && !skipNextYearOpen )
				{
					showKeyboard();
					cardholderNameInput.requestFocus();
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		yearSpinner.setOnSpinnerClosedListener(new OnSpinnerClosedListener()
		{
			@Override
			public void onSpinnerClosed()
			{
				formLayout.requestFocus();
				hideKeyboard(cardNumberInput);
			}
		});

		setupCustomActionBar(getString(R.string.payment_method_online_title), false, rootView, false);

		// Shared by the four text fields: when a field gains focus, the cursor jumps to the end of
		// its text, so editing continues after what is already typed.
		focusChangeListener = new View.OnFocusChangeListener()
		{
			public void onFocusChange(View inputText, boolean gainFocus)
			{
				if ( gainFocus )
				{
					((EditText) inputText).setSelection(((EditText) inputText).getText().toString().length());
				}
			}
		};

		cardNumberInput.setOnFocusChangeListener(focusChangeListener);
		cardholderNameInput.setOnFocusChangeListener(focusChangeListener);
		identificationNumberInput.setOnFocusChangeListener(focusChangeListener);
		securityCodeInput.setOnFocusChangeListener(focusChangeListener);

		// Mundipagg and other-online forms hide the identification field. Mundipagg also hides the
		// brand image and, unless the session enables Amex, the Amex logo; other-online shows a
		// generic card icon.
		if(isMundipaggType())
		{
			paymentMethodImage.setVisibility(View.GONE);
			securityCodeLabel.setVisibility(View.GONE);
			identificationNumberInput.setVisibility(View.GONE);
			if ( session != null && !session.isMundipaggAmexEnabled() ) amexLogo.setVisibility(View.GONE);
		}
		else if(isOtherOnlineType())
		{
			securityCodeLabel.setVisibility(View.GONE);
			identificationNumberInput.setVisibility(View.GONE);
			Drawable genericCardIcon = ContextCompat.getDrawable(this, R.drawable.generic_card_icon);
			paymentMethodImage.setImageDrawable(genericCardIcon);
		}
	}

	/**
	 * Only brands listed among the selected method's options are made visible; other logos keep
	 * the layout's visibility, and unmatched option types are ignored.
	 */
	private void startLogos()
	{
		visaLogo = (ImageView) findViewById(R.id.visa_logo);
		mastercardLogo = (ImageView) findViewById(R.id.mastercard_logo);
		amexLogo = (ImageView) findViewById(R.id.amex_logo);
		dinersLogo = (ImageView) findViewById(R.id.diners_logo);
		naranjaLogo = (ImageView) findViewById(R.id.naranja_logo);
		nevadaLogo = (ImageView) findViewById(R.id.nevada_logo);
		argencardLogo = (ImageView) findViewById(R.id.argencard_logo);
		nativaLogo = (ImageView) findViewById(R.id.nativa_logo);

		if ( paymentMethod != null )
		{
			for (PaymentMethodOption pmo : paymentMethod.getOptions())
			{
				switch (pmo.getType())
				{
					case "VISA" :
						visaLogo.setVisibility(View.VISIBLE);
						break;
					case "MASTERCARD" :
						mastercardLogo.setVisibility(View.VISIBLE);
						break;
					case "AMERICAN_EXPRESS" :
						amexLogo.setVisibility(View.VISIBLE);
						break;
					case "DINERS" :
						dinersLogo.setVisibility(View.VISIBLE);
						break;
					case "NARANJA" :
						naranjaLogo.setVisibility(View.VISIBLE);
						break;
					case "NEVADA" :
						nevadaLogo.setVisibility(View.VISIBLE);
						break;
					case "ARGENCARD" :
						argencardLogo.setVisibility(View.VISIBLE);
						break;
					case "NATIVA" :
						nativaLogo.setVisibility(View.VISIBLE);
						break;
				}
			}
		}
	}

	/**
	 * Builds the client with the given public key and requests its payment methods asynchronously,
	 * keeping the client in mercadoPago for createToken. The answer is only stored in
	 * availablePaymentMethods, so a submit before it arrives fails validation with the payment
	 * error.
	 */
	private void loadPaymentMethods(String MPKey)
	{
		try
		{
			mercadoPago = new MercadoPago.Builder().setContext(this).setPublicKey(MPKey).build();

			mercadoPago.getPaymentMethods(new Callback<List<com.mercadopago.model.PaymentMethod>>()
			{
				@Override
				public void success(List<com.mercadopago.model.PaymentMethod> list, Response response)
				{
					onPaymentMethodsLoaded(list, response);
				}

				public void onPaymentMethodsLoaded(List<com.mercadopago.model.PaymentMethod> list, Response response)
				{
					availablePaymentMethods = list;
				}

				@Override
				public void failure(RetrofitError error)
				{
					dialogMessage = getString(R.string.payment_error);
					showDialog(60);
				}
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			dialogMessage = getString(R.string.payment_error);
			showDialog(60);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The returned session replaces the current one before the base class handles the result.
		session = (Session) data.getSerializableExtra("extra_session");
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Strips the blanks the text watcher inserts, then matches against brand prefix patterns whose
	 * {0,} tails let a partial number match. The six-digit prefixes are tested before the broad
	 * brands because some overlap: 546553 fits both the Nativa list and Mastercard's 5[1-5], and
	 * the order makes it NATIVA. Examples: "4" gives VISA, "37" gives AMERICAN_EXPRESS, and "5"
	 * alone gives UNKNOWN until a second digit is typed.
	 */
	public void detectCardType(String cardNumber)
	{
		// Mastercard covers 51 to 55 and the 2221 to 2720 range, which the nested groups check on
		// the first four digits.
		Pattern mastercard_regex = Pattern.compile("^5[1-5]\\d{0,}$|^2(?:2(?:2[1-9]|[3-9]\\d)|[3-6]\\d{2}|7(?:[01]\\d|20))\\d{0,}$");
		Pattern visa_regex = Pattern.compile("^4[0-9]{0,}$");
		Pattern amex_regex = Pattern.compile("^3[47][0-9]{0,}$");
		Pattern diners_regex = Pattern.compile("^3(?:0[0-5]|[68][0-9])[0-9]{0,}$");
		Pattern naranja_regex = Pattern.compile("^589562[0-9]{0,}$");
		Pattern nevada_regex = Pattern.compile("^504363[0-9]{0,}$");
		Pattern argencard_regex = Pattern.compile("^501105[0-9]{0,}$");
		Pattern nativa_regex = Pattern.compile("^(546553|520053|527601|531847|546553|554472)[0-9]{0,}$");

		cardNumber = cardNumber.replace(" ", "");
		cardNumber = cardNumber.trim();

		Matcher mastercard = mastercard_regex.matcher(cardNumber);
		Matcher visa = visa_regex.matcher(cardNumber);
		Matcher amex = amex_regex.matcher(cardNumber);
		Matcher diners = diners_regex.matcher(cardNumber);
		Matcher naranja = naranja_regex.matcher(cardNumber);
		Matcher nevada = nevada_regex.matcher(cardNumber);
		Matcher argencard = argencard_regex.matcher(cardNumber);
		Matcher nativa = nativa_regex.matcher(cardNumber);
		String cardType = "UNKNOWN";

		if (naranja.matches())
		{
			cardType = "NARANJA";
			setCardType(cardType);
		}
		else if (nevada.matches())
		{
			cardType = "NEVADA";
			setCardType(cardType);
		}
		else if (argencard.matches())
		{
			cardType = "ARGENCARD";
			setCardType(cardType);
		}
		else if (nativa.matches())
		{
			cardType = "NATIVA";
			setCardType(cardType);
		}
		else if (mastercard.matches())
		{
			cardType = "MASTERCARD";
			setCardType(cardType);
		}
		else if (visa.matches())
		{
			cardType = "VISA";
			setCardType(cardType);
		}
		else if (amex.matches())
		{
			cardType = "AMERICAN_EXPRESS";
			setCardType(cardType);
		}
		else if (diners.matches())
		{
			cardType = "DINERS";
			setCardType(cardType);
		}
		else
		{
			cardType = "UNKNOWN";
			setCardType(cardType);
		}
	}

	/**
	 * Records the brand in cardTypeName and shows its logo at full opacity while the others drop
	 * to 0.3. UNKNOWN shows all logos at full opacity, and a string not listed leaves both the
	 * field and the logos unchanged.
	 */
	public void setCardType(String cardType)
	{
		String alphaFadedOut = "0.3";
		String alphaVisible = "1.0";

		switch (cardType)
		{
			case "VISA" :
				Log.i(logTag, "VISA");
				cardTypeName = "VISA";
				visaLogo.setAlpha(Float.parseFloat(alphaVisible));
				mastercardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				amexLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				dinersLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				naranjaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nevadaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				argencardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nativaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				break;
			case "MASTERCARD" :
				Log.i(logTag, "MASTERCARD");
				cardTypeName = "MASTERCARD";
				visaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				mastercardLogo.setAlpha(Float.parseFloat(alphaVisible));
				amexLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				dinersLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				naranjaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nevadaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				argencardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nativaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				break;
			case "AMERICAN_EXPRESS" :
				Log.i(logTag, "AMERICAN_EXPRESS");
				cardTypeName = "AMERICAN_EXPRESS";
				visaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				mastercardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				amexLogo.setAlpha(Float.parseFloat(alphaVisible));
				dinersLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				naranjaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nevadaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				argencardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nativaLogo.setAlpha(Float.parseFloat(alphaFadedOut));

				// An Amex number on a Mundipagg form whose session does not allow Amex opens the
				// dialog that makes the user change card or leave.
				if ( isMundipaggType() && session != null && !session.isMundipaggAmexEnabled() )
				{
					showAmexConfirmationDialog();
				}

				break;
			case "DINERS" :
				Log.i(logTag, "DINERS");
				cardTypeName = "DINERS";
				visaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				mastercardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				amexLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				dinersLogo.setAlpha(Float.parseFloat(alphaVisible));
				naranjaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nevadaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				argencardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nativaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				break;
			case "NARANJA" :
				Log.i(logTag, "NARANJA");
				cardTypeName = "NARANJA";
				visaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				mastercardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				amexLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				dinersLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				naranjaLogo.setAlpha(Float.parseFloat(alphaVisible));
				nevadaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				argencardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nativaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				break;
			case "NEVADA" :
				Log.i(logTag, "NEVADA");
				cardTypeName = "NEVADA";
				visaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				mastercardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				amexLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				dinersLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				naranjaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nevadaLogo.setAlpha(Float.parseFloat(alphaVisible));
				argencardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nativaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				break;
			case "ARGENCARD" :
				Log.i(logTag, "ARGENCARD");
				cardTypeName = "ARGENCARD";
				visaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				mastercardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				amexLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				dinersLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				naranjaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nevadaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				argencardLogo.setAlpha(Float.parseFloat(alphaVisible));
				nativaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				break;
			case "NATIVA" :
				Log.i(logTag, "NATIVA");
				cardTypeName = "NATIVA";
				visaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				mastercardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				amexLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				dinersLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				naranjaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nevadaLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				argencardLogo.setAlpha(Float.parseFloat(alphaFadedOut));
				nativaLogo.setAlpha(Float.parseFloat(alphaVisible));
				break;
			case "UNKNOWN" :
				Log.i(logTag, "UNKNOWN");
				cardTypeName = "UNKNOWN";
				visaLogo.setAlpha(Float.parseFloat(alphaVisible));
				mastercardLogo.setAlpha(Float.parseFloat(alphaVisible));
				amexLogo.setAlpha(Float.parseFloat(alphaVisible));
				dinersLogo.setAlpha(Float.parseFloat(alphaVisible));
				naranjaLogo.setAlpha(Float.parseFloat(alphaVisible));
				nevadaLogo.setAlpha(Float.parseFloat(alphaVisible));
				argencardLogo.setAlpha(Float.parseFloat(alphaVisible));
				nativaLogo.setAlpha(Float.parseFloat(alphaVisible));
				break;
		}
	}

	/**
	 * Click handler for submitting the form. In both branches the first invalid field is reported
	 * through the dialog with id 60, using the text validateForm placed in dialogMessage.
	 */
	public void onOnlinePaymentClick(View view)
	{
		if(isMercadoPagoType())
		{
			// Error highlights from an earlier attempt are cleared before validation sets new
			// ones.
			identificationNumberInput.setBackgroundResource(R.drawable.input_background);

			cardholderNameInput.setBackgroundResource(R.drawable.input_background);
			cardNumberInput.setBackgroundResource(R.drawable.input_background);
			securityCodeInput.setBackgroundResource(R.drawable.input_background);

			// The identification type follows the session country: ar uses DNI, br uses CPF, and
			// any other country RUT.
			identificationType = "";
			if ( session.returnCountryCode().equals("ar") ) identificationType = "DNI";
			else if ( session.returnCountryCode().equals("br") ) identificationType = "CPF";
			else identificationType = "RUT";

			// The token must exist before validateForm, which runs the MercadoPago checks against
			// it.
			cardToken = new CardToken(cardNumberInput.getText().toString(),
					Integer.parseInt(monthSpinner.getSelectedItem().toString()),
					Integer.parseInt(yearSpinner.getSelectedItem().toString()),
					securityCodeInput.getText().toString(),
					cardholderNameInput.getText().toString(),
					identificationType,
					identificationNumberInput.getText().toString());

			if ( validateForm() )
			{
				// The progress dialog is created once and reused on later attempts; both
				// createToken callbacks dismiss it.
				if (progressDialog == null)
				{
					progressDialog = new ProgressDialog(this, R.style.progress_dialog_theme);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();
					progressDialog.setContentView(R.layout.dialog_progress);
				}
				else progressDialog.show();

				createToken();
			}
			else showDialog(60);
		}
		else if(isMundipaggType() || isOtherOnlineType())
		{
			if ( validateForm() )
			{
				// These flows return the full card, including the security code, instead of a
				// token. The suffix is the last four characters of the input, so "4111 1111 1111
				// 1234" gives "1234", and the expiration is the selected month and year joined by
				// a slash.
				CreditCard creditCard = new CreditCard();
				creditCard.setSelected(true);
				creditCard.setCardTypeLocal(cardTypeName);
				creditCard.setCardNumber(cardNumberInput.getText().toString());
				creditCard.setExpirationMonth(monthSpinner.getSelectedItem().toString());
				creditCard.setExpirationYear(yearSpinner.getSelectedItem().toString());
				creditCard.setHolderName(cardholderNameInput.getText().toString());
				creditCard.setSecurityCode(securityCodeInput.getText().toString());
				creditCard.setSuffix(cardNumberInput.getText().toString().substring(cardNumberInput.getText().toString().length() - 4, cardNumberInput.getText().toString().length()));
				creditCard.setExpiration(monthSpinner.getSelectedItem().toString() + "/" + yearSpinner.getSelectedItem().toString());
				String cardName = null;

				// setCardName is called only for recognised brands; for UNKNOWN it is skipped.
				switch ( cardTypeName )
				{
					case "VISA" :
						cardName = "Visa";
						break;
					case "DINERS" :
						cardName = "Diners";
						break;
					case "MASTERCARD" :
						cardName = "Mastercard";
						break;
					case "AMERICAN_EXPRESS" :
						cardName = "American Express";
						break;
					case "NARANJA" :
						cardName = "Naranja";
						break;
					case "NEVADA" :
						cardName = "Nevada";
						break;
					case "NATIVA" :
						cardName = "Nativa";
						break;
					case "ARGENCARD" :
						cardName = "Argencard";
						break;
				}

				if ( cardName != null ) creditCard.setCardName(cardName);

				session.setCreditCard(creditCard);

				// Attaches the restaurant's Mundipagg or other-online method to the card; if
				// several match, the last one in the list wins.
				for ( int i = 0; i < restaurant.getPaymentMethods().size(); i++ )
				{
					if ( restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_mundipagg)) || restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_other_online)) )
					{
						session.getCreditCard().setPaymentMethod(restaurant.getPaymentMethods().get(i));
					}
				}

				finishWithResult();
			}
			else showDialog(60);
		}
	}

	/**
	 * Sends the CardToken to the gateway. On success only the token id and the brand go into the
	 * session. On failure the response body is searched for the identification-number field, so
	 * that error can be shown in place of the generic one.
	 */
	private void createToken()
	{
		mercadoPago.createToken(cardToken, new Callback<Token>()
		{
			@Override
			public void success(Token token, Response response)
			{
				onTokenCreated(token, response);
			}

			public void onTokenCreated(Token token, Response response)
			{
				progressDialog.dismiss();
				tokenId = token.getId();
				session.setUserCreditCardToken(tokenId);
				session.setUserCreditCardType(cardTypeName);
				finishWithResult();
			}

			@Override
			public void failure(RetrofitError error)
			{
				progressDialog.dismiss();

				dialogMessage = getString(R.string.payment_error);

				String errorMessage = "";

				// network failures come without a response body
				if ( error.getResponse() != null && error.getResponse().getBody() instanceof TypedByteArray )
				{
					errorMessage = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
				}

				// Only a body mentioning the identification number changes the message and
				// highlights that input; every other failure keeps the generic payment error.
				if ( errorMessage.contains("cardholder.identification.number") )
				{
					dialogMessage = getString(R.string.invalid_card_data);
					identificationNumberInput.setBackgroundResource(R.drawable.input_background_error);
					identificationNumberInput.requestFocus();
				}

				showDialog(60);
			}
		});
	}

	/**
	 * Stops at the first invalid field: the first failure flips originalFormSkeleton to false, and
	 * later checks act only while it is true, so only that field is highlighted and focused and
	 * only its message is kept. The result is originalFormSkeleton, because the final assignment
	 * overwrites validForm; an unexpected exception returns false. Example: a bad card number and
	 * an empty name report only the card number.
	 */
	private boolean validateForm()
	{
		boolean validForm = false;

		try
		{
			// stays true until the first invalid field has been reported
			boolean originalFormSkeleton = true;

			if ( isMercadoPagoType() )
			{
				try
				{
					// Exceptions from these gateway checks carry the user-facing message, which
					// becomes the dialog text.
					validateCardNumber(cardToken);
				}
				catch (Exception e)
				{
					dialogMessage = e.getMessage();
					validForm = !originalFormSkeleton;
					cardNumberInput.requestFocus();
					cardNumberInput.setBackgroundResource(R.drawable.input_background_error);
					originalFormSkeleton = !originalFormSkeleton;
				}

				try
				{
					validateSecurityCode(cardToken);
				}
				catch (Exception e)
				{
					if ( originalFormSkeleton )
					{
						dialogMessage = e.getMessage();
						validForm = !originalFormSkeleton;
						securityCodeInput.setBackgroundResource(R.drawable.input_background_error);
						securityCodeInput.requestFocus();
						originalFormSkeleton = !originalFormSkeleton;
					}
				}

				// Expiry has no text field to highlight, so the month picker is opened, and
				// expiryDateInvalid stops the dismiss listener from raising the keyboard over it.
				if ( !cardToken.validateExpiryDate() && originalFormSkeleton )
				{
					expiryDateInvalid = true;
					validForm = !originalFormSkeleton;
					dialogMessage = getString(R.string.invalid_card_data);
					monthSpinner.performClick();
					originalFormSkeleton = !originalFormSkeleton;
				}

				if ( !cardToken.validateCardholderName() && originalFormSkeleton )
				{
					cardholderNameInput.setBackgroundResource(R.drawable.input_background_error);
					cardholderNameInput.requestFocus();
					validForm = !originalFormSkeleton;
					dialogMessage = getString(com.mercadopago.R.string.mpsdk_invalid_field);
					originalFormSkeleton = !originalFormSkeleton;
				}

				if ( !cardToken.validateIdentificationNumber() && originalFormSkeleton )
				{
					identificationNumberInput.setBackgroundResource(R.drawable.input_background_error);
					identificationNumberInput.requestFocus();
					validForm = !originalFormSkeleton;
					dialogMessage = getString(com.mercadopago.R.string.mpsdk_invalid_field);
					originalFormSkeleton = !originalFormSkeleton;
				}
			}
			else if ( isMundipaggType() || isOtherOnlineType() )
			{
				// The local checks form an else-if chain, so only the first failing one of number,
				// holder name and security code is reported; the security-code rule takes the
				// detected brand.
				if ( !CardValidator.isValidCardNumber(cardNumberInput.getText().toString()) )
				{
					validForm = !originalFormSkeleton;
					cardNumberInput.requestFocus();
					dialogMessage = getString(com.mercadopago.R.string.mpsdk_invalid_field);
					originalFormSkeleton = !originalFormSkeleton;
				}
				else if ( cardholderNameInput.getText().toString().equals("") )
				{
					validForm = !originalFormSkeleton;
					cardholderNameInput.requestFocus();
					dialogMessage = getString(com.mercadopago.R.string.mpsdk_invalid_field);
					originalFormSkeleton = !originalFormSkeleton;
				}
				else if ( !CardValidator.isValidSecurityCode(securityCodeInput.getText().toString(), cardTypeName) )
				{
					validForm = !originalFormSkeleton;
					securityCodeInput.requestFocus();
					dialogMessage = getString(com.mercadopago.R.string.mpsdk_invalid_field);
					originalFormSkeleton = !originalFormSkeleton;
				}
			}

			validForm = originalFormSkeleton;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return validForm;
	}

	/**
	 * Looks for the gateway method whose name equals cardTypeName, ignoring case and surrounding
	 * spaces; if several match, the last wins. With no match, as for UNKNOWN, nothing is checked
	 * and no exception is thrown.
	 */
	protected void validateCardNumber(CardToken cardToken) throws Exception
	{
		com.mercadopago.model.PaymentMethod foundPaymentMethod = null;
		if (availablePaymentMethods == null) throw new Exception(getString(R.string.payment_error));
		for (int i = 0; i < availablePaymentMethods.size(); i++)
		{
			foundPaymentMethod = availablePaymentMethods.get(i).getName().trim().toLowerCase().equals(cardTypeName.trim().toLowerCase()) ? availablePaymentMethods.get(i) : foundPaymentMethod;
		}
		if (foundPaymentMethod != null)
		{
			cardToken.validateCardNumber(this, foundPaymentMethod);
		}
	}

	/**
	 * Same lookup as validateCardNumber, applied to the security code. A null list makes the loop
	 * throw, and validateForm then ignores that, because validateCardNumber has already failed on
	 * the same null and been reported.
	 */
	protected void validateSecurityCode(CardToken cardToken) throws Exception
	{
		com.mercadopago.model.PaymentMethod foundPaymentMethod = null;
		for (int i = 0; i < availablePaymentMethods.size(); i++)
		{
			foundPaymentMethod = availablePaymentMethods.get(i).getName().trim().toLowerCase().equals(cardTypeName.trim().toLowerCase()) ? availablePaymentMethods.get(i) : foundPaymentMethod;
		}
		if (foundPaymentMethod != null)
		{
			cardToken.validateSecurityCode(this, foundPaymentMethod);
		}
	}

	/**
	 * Toggling with SHOW_FORCED opens the keyboard even when no field asked for it; this runs
	 * after a year is chosen and when the error dialog closes.
	 */
	private void showKeyboard()
	{
		InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Hides the keyboard for the given view's window; any failure is only logged.
	 */
	private void hideKeyboard(View view)
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as hideKeyboard for the card number field; called before leaving the screen and before
	 * the error dialog appears.
	 */
	private void hideCardNumberKeyboard()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(cardNumberInput.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each return to the foreground re-checks the idle timeout and, if still within it, restarts
	 * the timer.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		applyLoginResult();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Only replaces the intent that getIntent returns; the fields read in onCreate keep their
	 * values.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
	}

	/**
	 * The error dialog is removed so Android does not try to restore it. The current time is saved
	 * so that applyLoginResult in a restored instance measures the time spent away from the form.
	 */
	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		removeDialog(60);
		bundle.putSerializable("extra_session", session);
		bundle.putSerializable("extra_restaurant", restaurant);
		bundle.putSerializable("payment_method_online_selected", paymentMethod);
		bundle.putBoolean("has_only_online_payments", hasOnlyOnlinePayments);
		// The save time also becomes the base class's timestamp for this instance.
		Calendar calendar = Calendar.getInstance();
		bundle.putSerializable("calendar_timeout", calendar);
		super.calendar = calendar;
		super.onSaveInstanceState(bundle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue = false;

		switch ( item.getItemId() )
		{
			// The action bar's home button behaves like Back and cancels the form.
			case android.R.id.home:
				onBackPressed();
				returnValue = true;
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	/**
	 * Leaving by Back returns RESULT_CANCELED with an empty intent, so no session extra goes back
	 * to the caller.
	 */
	@Override
	public void onBackPressed()
	{
		hideCardNumberKeyboard();
		Intent result = new Intent();
		setResult(RESULT_CANCELED, result);
		finish();
	}

	/**
	 * Common exit for a successful submit. For MercadoPago, the session's payment method is set to
	 * the restaurant's MercadoPago entry (the last one if several); the other flows set the card's
	 * method in onOnlinePaymentClick. The choice is tracked, then the session is returned with
	 * result code 120 for MercadoPago and RESULT_OK otherwise.
	 */
	private void finishWithResult()
	{
		hideCardNumberKeyboard();

		if(isMercadoPagoType())
		{
			for( int i = 0; i < restaurant.getPaymentMethods().size(); i++ )
			{
				if ( restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_mercadopago)) )
				{
					session.setPaymentMethod(restaurant.getPaymentMethods().get(i));
				}
			}
		}

		GtmEventTracker.getInstance().trackPaymentMethodChosen(this, session, restaurant, session.getPaymentMethod());

		Intent result = new Intent();
		result.putExtra("extra_session", session);

		if ( isMercadoPagoType() ) setResult(120, result);
		else setResult(RESULT_OK, result);

		finish();
	}

	/**
	 * Closes the form as cancelled once ApiConfig.maxAttempts minutes have passed since the stored
	 * timestamp; otherwise it restarts the timer from now. With maxAttempts at 10 the limit is
	 * 600000 ms, so a form saved and resumed 11 minutes later closes at once.
	 */
	public void applyLoginResult()
	{
		Calendar calendar2 = Calendar.getInstance();

		long maxAttemptsMilis = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts, TimeUnit.MINUTES);

		long timeDiferenceMilis = calendar2.getTime().getTime() - calendar.getTime().getTime();

		if ( timeDiferenceMilis >= maxAttemptsMilis )
		{
			onBackPressed();
		}
		else calendar = Calendar.getInstance();
	}

	/**
	 * For id 60 the base creation runs first and the base class's infoDialog is returned with a
	 * dismiss listener added, after the card keyboard is hidden. Managed dialogs are created once
	 * per id, so the listener stays until removeDialog in onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog alertDialog;

		if ( 60 == id )
		{
			hideCardNumberKeyboard();
			super.onCreateDialog(id);

			infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Reopens the keyboard after the message unless the error was the expiry date,
					// then clears the flag for the next attempt.
					if ( !expiryDateInvalid ) showKeyboard();
					expiryDateInvalid = false;
				}
			});

			alertDialog = infoDialog;
		}
		else
		{
			alertDialog = super.onCreateDialog(id);
		}

		return alertDialog;
	}

	/**
	 * Non-cancelable dialog with two ways out when an Amex card is not accepted: leave with result
	 * code 118, or clear the number and start over. When hasOnlyOnlinePayments is set, the leave
	 * button is hidden, so changing card is the only choice.
	 */
	private void showAmexConfirmationDialog()
	{
		amexDialog = new Dialog(this);
		amexDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		amexDialog.setCancelable(false);
		amexDialog.setContentView(R.layout.dialog_amex);

		TextView amexLabel = (TextView) amexDialog.findViewById(R.id.amex_dialog_label);
		amexLabel.setTypeface(robotoMedium);

		Button exitAmexButton = (Button) amexDialog.findViewById(R.id.exit_amex_button);
		exitAmexButton.setTypeface(robotoRegular);
		exitAmexButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				amexDialog.dismiss();
				hideCardNumberKeyboard();
				Intent result = new Intent();
				setResult(118, result);
				finish();
			}
		});

		if(hasOnlyOnlinePayments)
		{
			exitAmexButton.setVisibility(View.GONE);
		}

		Button changeCardButton = (Button) amexDialog.findViewById(R.id.change_card_button);
		changeCardButton.setTypeface(robotoRegular);
		changeCardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				amexDialog.dismiss();
				// Clearing the text runs the watcher, which detects UNKNOWN; the lines below apply
				// the same reset directly.
				cardNumberInput.setText("");

				String alphaVisible = "1.0";

				Log.i(logTag, "UNKNOWN");
				cardTypeName = "UNKNOWN";
				visaLogo.setAlpha(Float.parseFloat(alphaVisible));
				mastercardLogo.setAlpha(Float.parseFloat(alphaVisible));
				amexLogo.setAlpha(Float.parseFloat(alphaVisible));
				dinersLogo.setAlpha(Float.parseFloat(alphaVisible));
				naranjaLogo.setAlpha(Float.parseFloat(alphaVisible));
				nevadaLogo.setAlpha(Float.parseFloat(alphaVisible));
				argencardLogo.setAlpha(Float.parseFloat(alphaVisible));
				nativaLogo.setAlpha(Float.parseFloat(alphaVisible));
			}
		});

		amexDialog.show();
	}

	/**
	 * A Decidir card is typed in as the other online gateways' cards are; the checkout then sends
	 * it to Decidir.
	 */
	private boolean isOtherOnlineType()
	{
		return ( paymentMethod != null && (paymentMethod.getUiType().equals(getString(R.string.ui_type_other_online)) || paymentMethod.getUiType().equals(getString(R.string.ui_type_decidir))) );
	}

	private boolean isMundipaggType()
	{
		return ( paymentMethod != null && paymentMethod.getUiType().equals(getString(R.string.ui_type_mundipagg)) );
	}

	private boolean isMercadoPagoType()
	{
		return ( paymentMethod != null && paymentMethod.getUiType().equals(getString(R.string.ui_type_mercadopago)) );
	}

	/**
	 * Renders both the closed spinner and its drop-down rows with the same item layout in the
	 * light typeface. It inflates a new view on every call and takes the text from the activity's
	 * monthNames by position.
	 */
	public class MonthAdapter extends ArrayAdapter<String>
	{
		public MonthAdapter(Context paramContext, int paramInt, ArrayList<String> paramArrayList)
		{
			super(paramContext, paramInt, paramArrayList);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getItemView(position, convertView, parent);
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent)
        {
			return getItemView(position, convertView, parent);
        }

		public View getItemView(int paramInt, View paramView, ViewGroup paramViewGroup)
		{
			paramView = PaymentMethodOnlineFormActivity.this.getLayoutInflater().inflate(R.layout.item_spinner, paramViewGroup, false);
			TextView monthNameTextView = (TextView)paramView.findViewById(R.id.spinner_item_text);

			monthNameTextView.setTypeface(robotoLight);
			monthNameTextView.setText(monthNames.get(paramInt));

			return paramView;
		}
	}

	/**
	 * Works like MonthAdapter but reads its text from yearNames.
	 */
	public class YearAdapter extends ArrayAdapter<String>
	{
		public YearAdapter(Context paramContext, int paramInt, ArrayList<String> paramArrayList)
		{
			super(paramContext, paramInt, paramArrayList);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getItemView(position, convertView, parent);
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent)
        {
			return getItemView(position, convertView, parent);
        }

		public View getItemView(int paramInt, View paramView, ViewGroup paramViewGroup)
		{
			paramView = PaymentMethodOnlineFormActivity.this.getLayoutInflater().inflate(R.layout.item_spinner, paramViewGroup, false);
			TextView yearNameTextView = (TextView)paramView.findViewById(R.id.spinner_item_text);

			yearNameTextView.setTypeface(robotoLight);
			yearNameTextView.setText(yearNames.get(paramInt));

			return paramView;
		}
	}
}
