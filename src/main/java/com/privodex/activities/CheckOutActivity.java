package com.privodex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privodex.customtypeface.CustomTypefaceSpan;
import com.privodex.customtypeface.SpannableBuilder;
import com.privodex.model.Address;
import com.privodex.model.Country;
import com.privodex.model.CreditCard;
import com.privodex.model.DecidirBuy;
import com.privodex.model.DecidirRebuy;
import com.privodex.model.MenuProduct;
import com.privodex.model.PaymentMethod;
import com.privodex.model.Restaurant;
import com.privodex.model.Session;
import com.privodex.model.ShippingAmountRange;
import com.privodex.model.User;
import com.privodex.model.apidata.DataDT;
import com.privodex.model.apidata.GetDecidirTokenDT;
import com.privodex.model.apidata.KondutoOrderLineDT;
import com.privodex.model.apidata.KondutoProductDT;
import com.privodex.model.apidata.MenuProductOptionDetailDT;
import com.privodex.model.apidata.OrderDT;
import com.privodex.model.apidata.OrderDetailDT;
import com.privodex.model.apidata.OrderDetailProductOptionDT;
import com.privodex.model.apidata.UserDT;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.onlinepaymentsmanager.GetDecidirTokenResult;
import com.privodex.services.onlinepaymentsmanager.GetDecidirTokenTask;
import com.privodex.services.restaurantmanager.GetRestaurantByIDResult;
import com.privodex.services.restaurantmanager.GetRestaurantByIDTask;
import com.privodex.services.reviewordermanager.GetRecentOrdersResult;
import com.privodex.services.reviewordermanager.GetRecentOrdersTask;
import com.privodex.services.tracking.TrackingResult;
import com.privodex.services.tracking.TrackingTask;
import com.privodex.services.usermanager.RegisterOrderResult;
import com.privodex.services.usermanager.RegisterOrderTask;
import com.privodex.utils.AccentStripper;
import com.privodex.utils.AmountHolder;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.DocumentValidator;
import com.privodex.utils.MobileValidator;
import com.privodex.utils.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import unnamed.AdjustTracker;
import unnamed.AnalyticsTracker;
import unnamed.R;
import unnamed.AppboyTracker;
import unnamed.AppsFlyerEvents;
import unnamed.EventTracker;
import unnamed.FlaggedLabel;
import unnamed.GtmEventTracker;
import unnamed.MobileDialogFragment;
import unnamed.PromotionCalculator;
import unnamed.PublicAnswerKeyCallback;
import unnamed.RecentOrdersDialogFragment;
import unnamed.SelectableTextAdapter;

/**
 * Implements the mobile-confirmation listener so the SMS dialog fragment opened by showSmsDialog
 * reports the entered number back through onMobileConfirmed.
 */
public class CheckOutActivity extends BaseActivity implements MobileDialogFragment.OnMobileConfirmedListener {

	View smsDivider;
	View identityCardDivider;
	LinearLayout stampsContainer;
	TextView stampsText;
	TextView stampsDetailText;
	/**
	 * Set to true by updateStamps once a stamps reward is applied; updateShippingCharge then
	 * recomputes the total as subtotal minus the stamps average instead of using the plain new
	 * total.
	 */
	boolean stampsApplied = false;
	boolean stampsPartial = false;
	

	/**
	 * Character limits for the text shown on the row buttons, chosen by screen density in
	 * onCreate: contact phone and notes are cut to maxTextLength characters plus "...", and the
	 * notifications summary to maxNotificationLength.
	 */
	int maxTextLength = 0;
	int maxNotificationLength = 0;
	int textSize;
	/**
	 * Message for payment-error dialog 94; it is set before each showDialog(94), and
	 * onPrepareDialog copies it into the cached dialog so a reused dialog shows the current text.
	 */
	String dialogMessage2 = "";

	/**
	 * Label and hint for the identity row, filled per country in onCreate; countries other than
	 * br, co, ve and ec leave both as empty strings.
	 */
	String identityCardLabel = "";
	String identityCardHint = "";
	
	TypefaceSpan primarySpan;
	TypefaceSpan secondarySpan;
	TypefaceSpan tertiarySpan;
	/**
	 * Set after any return from the address screen and passed back to the caller in onBackPressed
	 * as has_entered_to_my_addresses.
	 */
	boolean returnedFromAddresses = false;
	/**
	 * Set only by the register callback for a first order whose country is in the session's
	 * exit-poll list, then passed to the success screen.
	 */
	boolean showPoll = false;
	/**
	 * True when the country code is br or the device language is pt; selects the Portuguese rather
	 * than the Spanish payment description for the payment label.
	 */
	boolean isPortuguese = false;
	
	/**
	 * Built anew by buildOrder on each send; the token payload builder, trackAcquisition and the
	 * trackers in the register callback all read the instance from the latest build.
	 */
	OrderDT orderData;

	private ColorStateList buttonTextColors;

	Drawable okIcon;
	Drawable errorIcon;
	int okColor;
	int errorColor;
	TextView identityErrorView = null;

	/**
	 * Pairs of currency prefix and country code from preferences; onCreate picks the prefix whose
	 * second element matches the session country and stores it in currencyPrefix.
	 */
	ArrayList<Pair<String, String>> countryCodeMap = new ArrayList<Pair<String, String>>();
	/**
	 * Stripped from total strings before parsing; stays empty when no pair matches the session
	 * country, so nothing is removed.
	 */
	String currencyPrefix = "";
	/**
	 * Read once in onCreate from the restaurant; validateOrder then rejects cash payments with no
	 * notes whose amount is below the total.
	 */
	boolean mandatoryPaymentAmount = false;
	/**
	 * Set to true by buildOrder when the restaurant has a delivery date and never reset here;
	 * passed to the order trackers.
	 */
	boolean hasDeliveryDate = false;
	/**
	 * Tracks whether the user gets order SMS, updated by refreshSmsLabel and onMobileConfirmed,
	 * and reported to the event tracker on success.
	 */
	boolean smsNotificationEnabled = false;
	String phoneExample;
	/**
	 * Filled with the Spanish description of the chosen payment method just before the success
	 * trackers run.
	 */
	String paymentDescription = "";

	/**
	 * Counts failed send attempts and server rejections (each pending step opened by sendOrder and
	 * each error that lets the user retry); reported to the event tracker with the placed order.
	 */
	int attemptCount = 0;

	Button addressButton;
	Button contactPhoneButton;
	Button paymentMethodButton;
	View paymentDivider;
	Button smsButton;
	Button identityCardButton;
	Button orderNotesButton;
	Button sendOrderButton;
	TextView restaurantNameView;
	TextView totalView;

	/**
	 * Dialog references are kept in fields because their own button listeners dismiss them and
	 * onPrepareDialog refreshes some of them.
	 */
	Dialog paymentWarningDialog;
	Dialog contactPhoneDialog;
	Dialog orderNotesDialog;
	Dialog identityCardDialog;
	MobileDialogFragment smsFragment;
	Dialog closedDialog;
	Dialog closedLaterDialog;
	Dialog deliveryDateDialog;
	Dialog openLaterDialog;
	Dialog paymentErrorDialog;
	Dialog addressConfirmDialog;

	/**
	 * True only when the restaurant has exactly one payment method and its UI type is cash;
	 * onCreate then labels the row as a single method and stores that method in the session.
	 */
	boolean singleOnlinePayment;
	/**
	 * True only when the restaurant has exactly one payment method and it is an online card type;
	 * payment clicks, sendOrder and the payment-error dialog then go straight to the online
	 * screen.
	 */
	boolean onlyOnlinePayments = false;
	/**
	 * Set by the INVALID_COUNTRY response; the next buildOrder copies it into the order data and
	 * clears it, so it applies to one resend only.
	 */
	boolean changeEmail = false;
	/**
	 * Set to true when the restaurant has more than one payment method and at least one of them is
	 * an online type; every assignment in this class sets it to true, so once set it stays set.
	 */
	boolean hasDocumentPayment = false;
	
	/**
	 * Holds the order id from a registered order; when nonzero, submitOrder skips the server and
	 * goes straight to the success screen.
	 */
	long repeatedOrderId = 0L;
	/**
	 * Breadcrumb string; the register flow appends numbered markers and response codes and sends
	 * it through logEvent.
	 */
	String trackingLog = "";
	/**
	 * The 'T' and 'Z' are literal characters, so formatting uses the device's default time zone;
	 * submitOrder splits the result on 'T' and ':' to read hours and minutes.
	 */
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	ViewGroup rootContainer;
	

	/**
	 * When true, sendOrder skips the recent-orders check and calls submitOrder directly;
	 * forceSubmitOrder sets it and onBackPressed clears it.
	 */
	Boolean forceSubmit = false;
	/**
	 * True once the revalidated shipping differs from the restaurant's stored shipping; it is
	 * saved across recreation and written to preferences on back so the caller can refresh
	 * shipping.
	 */
	private boolean shippingChanged = false;
	/**
	 * Set when the user picks the schedule option in dialog 81, then returned to the caller as
	 * another_schedule_requested.
	 */
	private boolean anotherScheduleRequested = false;
	private RelativeLayout shippingInfoLayout;
	private TextView shippingInfoText;
	/**
	 * Created lazily by showProgress and set back to null by hideProgress, so each show after a
	 * hide builds a new dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Task references are kept so onDestroy can cancel any request still running and close its
	 * dialog.
	 */
	GetRestaurantByIDTask restaurantTask;
	private GetRecentOrdersTask recentOrdersTask;
	RegisterOrderTask registerOrderTask;
	private TrackingTask trackingTask2;
	private GetDecidirTokenTask decidirTokenTask;

	/**
	 * Builds the whole screen from the session and restaurant: typefaces, density limits,
	 * restoring or starting the timeout clock, total and stamps, shipping revalidation, and one
	 * row per checkout field with its click handler. The payment row logic depends on how many
	 * payment methods the restaurant has and which UI types they use, and it runs before the
	 * methods may have been loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_checkout);

		rootContainer = (ViewGroup) findViewById(R.id.checkout_root);
		buttonTextColors = getResources().getColorStateList(R.color.button_text_selector);
		primarySpan = new CustomTypefaceSpan("", robotoRegular);
		secondarySpan = new CustomTypefaceSpan("", robotoBold);
		tertiarySpan = new CustomTypefaceSpan("", robotoLight);

		// Picks truncation limits from the density bucket; for example XHIGH, XXHIGH and XXXHIGH
		// give 42 and 52, while any density not listed falls to the default 42 and 48.
		switch (displayMetrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			maxTextLength = 40;
			maxNotificationLength = 46;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			maxTextLength = 40;
			maxNotificationLength = 48;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			maxTextLength = 40;
			maxNotificationLength = 48;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			maxTextLength = 42;
			maxNotificationLength = 52;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			maxTextLength = 42;
			maxNotificationLength = 52;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			maxTextLength = 42;
			maxNotificationLength = 52;
			break;
		default:
			maxTextLength = 42;
			maxNotificationLength = 48;
			break;
		}

		// Refreshes displayMetrics with the current display so the pixel width and height checks
		// below use the real screen size.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int densityWidth = displayMetrics.widthPixels;
		int densityHeight = displayMetrics.heightPixels;


		// Both dimensions must pass: a 720 by 1280 pixel screen gets 18, while 480 by 800 gets 16.
		if (densityWidth >= 700 && densityHeight >= 1024) {
			textSize = 18;
		}
		else {
			textSize = 16;
		}

		// Verify if this activity was created from scratch or restored
		Intent intent = getIntent();
		// On recreation the session, restaurant, shipping flag and timeout calendar come from the
		// bundle written by onSaveInstanceState, and applyLoginResult closes the screen if too
		// much time has passed since that save.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
			restaurant = (Restaurant) savedInstanceState.getSerializable("extra_restaurant");
			shippingChanged = savedInstanceState.getBoolean("has_to_refresh_shipping");
			calendar = (Calendar) savedInstanceState.getSerializable("calendar_timeout");
			applyLoginResult();
		}
		else {
			restaurant = (Restaurant) intent.getSerializableExtra("extra_restaurant");
			session = (Session) intent.getSerializableExtra("extra_session");
			// A fresh start begins the timeout clock now; applyLoginResult compares later times
			// against this calendar.
			calendar = Calendar.getInstance();
		}

		Date now = Calendar.getInstance().getTime();

		long millis = now.getTime();

		// Stores the moment checkout opened, as milliseconds since the epoch, in preferences.
		AppPreferences.saveCheckoutTime(getApplicationContext(), millis);

		if (AppPreferences.isEventTrackingEnabled(getApplicationContext())) {
			EventTracker.getInstance().trackCheckout(session, restaurant, this);
		}

		// Example phone number
		if (!session.returnCountryCode().equals("mx") && 
				!session.returnCountryCode().equals("ve") &&
				!session.returnCountryCode().equals("pe") &&
				!session.returnCountryCode().equals("pa") &&
				!session.returnCountryCode().equals("ec") &&
				!session.returnCountryCode().equals("py")) {
			// The resource name is built from the country code, so every country outside the six
			// excluded above needs a matching string resource; getIdentifier returns 0 for a
			// missing name and getString then throws.
			int resId = getResources().getIdentifier("checkout_invalid_phone_example_" + session.returnCountryCode(), "string", getPackageName());
			phoneExample = getString(resId);
		}

		okIcon = this.getResources().getDrawable(R.drawable.ic_field_ok);
		okColor = getResources().getColor(R.color.identity_ok_color);
		errorIcon = this.getResources().getDrawable(R.drawable.ic_field_error);
		errorColor = getResources().getColor(R.color.identity_error_color);
		// Read once here; a change to the restaurant after onCreate does not update the cash
		// amount rule used by validateOrder.
		mandatoryPaymentAmount = restaurant.getMandatoryPaymentAmount();

		// Defining device language
		String deviceLanguage = getResources().getConfiguration().locale.getLanguage();
		// Either a Brazilian session or a Portuguese device language switches payment descriptions
		// to Portuguese.
		if (session.returnCountryCode().equals("br") || deviceLanguage.equals("pt")) {
			isPortuguese= true;
		}

		// Get global views
		shippingInfoLayout = (RelativeLayout) findViewById(R.id.shipping_info_layout);
		shippingInfoText = (TextView) findViewById(R.id.shipping_info_text);

		setupCustomActionBar(getString(R.string.checkout_title), false, rootContainer, false);

		// Loaded before the total is parsed because the prefix search below reads it.
		countryCodeMap = AppPreferences.getCurrencyPrefixes(getApplicationContext());

		addressButton = (Button) findViewById(R.id.address_button);
		contactPhoneButton = (Button) findViewById(R.id.contact_phone_button);

		paymentMethodButton = (Button) findViewById(R.id.payment_method_button);
		smsButton = (Button) findViewById(R.id.sms_button);
		identityCardButton = (Button) findViewById(R.id.identity_card_button);
		orderNotesButton = (Button) findViewById(R.id.order_notes_button);
		orderNotesButton.setTypeface(robotoRegular);
		paymentDivider = findViewById(R.id.payment_divider);

		sendOrderButton = (Button) findViewById(R.id.send_order_button);
		sendOrderButton.setTypeface(robotoMedium);
		restaurantNameView = (TextView) findViewById(R.id.restaurant_name_text);
		restaurantNameView.setTypeface(robotoMedium);
		totalView = (TextView) findViewById(R.id.total_text);
		totalView.setTypeface(robotoMedium);
		smsDivider = findViewById(R.id.sms_divider);
		identityCardDivider = findViewById(R.id.identity_card_divider);

		stampsContainer = (LinearLayout) findViewById(R.id.stamps_container);
		stampsText = (TextView) findViewById(R.id.stamps_text);
		stampsText.setTypeface(robotoRegular);

		stampsDetailText = (TextView) findViewById(R.id.stamps_detail_text);
		stampsDetailText.setTypeface(robotoRegular);

		restaurantNameView.setText(restaurant.getName());

		// Total
		String totalString = session.getTotal();
		// Scans every pair without breaking, so if two pairs share the country code the later one
		// wins.
		for (int i = 0;i < countryCodeMap.size();i++) {
			if (countryCodeMap.get(i).getSecond().equals(session.returnCountryCode())) {
				currencyPrefix = countryCodeMap.get(i).getFirst();
			}
		}
		// With prefix "$" and a total of "$250,50", stripping and swapping the comma gives
		// "250.50", parsed as 250.5 before formatting; any other non-numeric character left in the
		// string makes Double.valueOf throw.
		totalString = totalString.replace(currencyPrefix, "").replace(",", ".");
		totalView.setText(session.getCurrencySymbol() + twoDecimalFormat.format(Double.valueOf(totalString)));

		// Update price with Stamps
		updateStamps();

		// Update shipping amount if needed
		if (!checkMinimumAmount() && restaurant.getValidateCoordinatesObject() != null && !restaurant.isPickUp()) {
			// Reached only when checkMinimumAmount reports the minimum is met, a revalidated
			// coordinates object exists and the order is for delivery; the shipping amounts are
			// compared with equals, so 50.0 and 50.0 count as unchanged.
			if (!restaurant.getShippingAmount().equals(restaurant.getValidateCoordinatesObject().getShippingAmount())) {
				shippingChanged = true;
			}
			// updateShippingCharge runs the comparison again and can also mark a change when the
			// country-changed preference is set.
			updateShippingCharge();
		}

		// Pickup orders replace the address row with a contact phone row, whose second line shows
		// the stored phone or the required marker.
		if (restaurant.isPickUp()) {
			// Hide address
			addressButton.setVisibility(View.GONE);
			// Show taking away button
			contactPhoneButton.setVisibility(View.VISIBLE);
			// Contact phone button interaction
			if (!session.getContactPhone().equals("")) {
				SpannableString spannableString = SpannableBuilder.buildTwoLineSpannable(this, this.getString(R.string.checkout_contact_phone), session.getContactPhone(), primarySpan, tertiarySpan, R.style.checkout_value_text);
				contactPhoneButton.setText(spannableString, TextView.BufferType.SPANNABLE);
			}
			else {
				SpannableString spannableString = SpannableBuilder.buildTwoLineSpannable(this, this.getString(R.string.checkout_contact_phone), this.getString(R.string.checkout_required_value), primarySpan, tertiarySpan, R.style.checkout_value_missing);
				contactPhoneButton.setText(spannableString, TextView.BufferType.SPANNABLE);
			}
		}
		else {
			// Address refresh
			refreshAddressLabel();
			// Address interaction
			addressButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Request code 2 is handled in onActivityResult, which replaces the session
					// and restaurant and rechecks minimum amount and shipping.
					Intent intent = new Intent(CheckOutActivity.this, UserAddressesActivity.class);
					intent.putExtra("extra_session", session);
					intent.putExtra("extra_restaurant", restaurant);
					intent.putExtra("has_to_return_address", true);
					CheckOutActivity.this.startActivityForResult(intent, 2);
				}
			});
		}

		// Reset before the payment checks so only the single-cash case below sets it.
		singleOnlinePayment = false;

		// Stays true only when neither a single cash method nor an already chosen payment set the
		// label; the row then shows the required marker.
		boolean paymentLabelHasToChange = true;
		// Only one payment method, cash
		if (restaurant.getPaymentMethods() != null && restaurant.getPaymentMethods().size() == 1 && restaurant.getPaymentMethods().get(0).getUiType().equals(getString(R.string.ui_type_cash))) {
			// Exactly one method and it is cash: it is treated as preselected and reported to the
			// event tracker right away.
			singleOnlinePayment = true;
			paymentLabelHasToChange = false;
			GtmEventTracker.getInstance().trackPaymentMethodChosen(this, session, restaurant, restaurant.getPaymentMethods().get(0));
		}
		else {
			// Only one payment method, online
			if (restaurant.getPaymentMethods() != null && restaurant.getPaymentMethods().size() == 1 && (restaurant.getPaymentMethods().get(0).getUiType().equals(getString(R.string.ui_type_tokenized_card)) ||
					restaurant.getPaymentMethods().get(0).getUiType().equals(getString(R.string.ui_type_stored_card)) ||
					restaurant.getPaymentMethods().get(0).getUiType().equals(getString(R.string.ui_type_linked_card)) ||
					restaurant.getPaymentMethods().get(0).getUiType().equals(getString(R.string.ui_type_credit_card)) ||
					restaurant.getPaymentMethods().get(0).getUiType().equals(getString(R.string.ui_type_decidir)))) {
				// Online payments
				singleOnlinePayment = false;
				// Exactly one method and it is an online card type: clicks on the payment row and
				// pending sends go straight to the online payment screen.
				onlyOnlinePayments = true;
			}
			// Checks if a payment has been chosen
			if (session.getPaymentMethod() != null) {
				// Online payment chosen
				if (session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_credit_card)) || session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_stored_card)) || session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_tokenized_card)) || session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_linked_card)) || session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_decidir))) {
					// An already chosen online method shows a generic online label rather than the
					// method's own description.
					setPaymentLabel(getString(R.string.checkout_online_payment_label));
					paymentLabelHasToChange = false;
				}
				// on delivery payment chosen
				else {
					// An on-delivery method shows its own description in the language chosen by
					// isPortuguese.
					if (isPortuguese) {
						setPaymentLabel(session.getPaymentMethod().getDescriptionPT());
					}
					else {
						setPaymentLabel(session.getPaymentMethod().getDescriptionES());
					}
					paymentLabelHasToChange = false;
				}
			}
		}
		// Has more than one payment method
		if (restaurant.getPaymentMethods() != null && restaurant.getPaymentMethods().size() > 1) {
			// Has online payment
			for (int i = 0;i < restaurant.getPaymentMethods().size();i++) {
				// Any online type among several methods marks the mix, so a restaurant offering
				// cash and credit card ends with hasDocumentPayment set to true.
				if (restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_tokenized_card)) ||
						restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_stored_card)) ||
						restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_credit_card)) ||
						restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_linked_card)) ||
						restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_decidir))) {
					hasDocumentPayment = true;
				}
			}
		}
		// Payment interaction
		paymentMethodButton.setOnClickListener(new View.OnClickListener() {
			// Recomputes the online mix on every click because requestPaymentMethods may have
			// filled the methods after onCreate. The route is then: online only to the online
			// screen, a mix to choice dialog 93, and anything else to the delivery payment screen.
			@Override
			public void onClick(View view) {
				// has online payment
				if (restaurant.getPaymentMethods() != null && restaurant.getPaymentMethods().size() > 1) {
					for (int i = 0;i < restaurant.getPaymentMethods().size();i++) {
						if (restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_tokenized_card)) || restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_stored_card)) ||
								restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_linked_card)) ||
								restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_credit_card)) ||
								restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_decidir))) {
							hasDocumentPayment = true;
						}
					}
				}
				// Only online payments
				if (onlyOnlinePayments) {
					// Open online activity
					openOnlinePayment();
				}
				// Has both online and delivery payments
				else if (!singleOnlinePayment && hasDocumentPayment) {
					// Show dialog
					showDialog(93);
				}
				// Only one payment method
				else {
					// Make payment method the same as session
					if (session.getPaymentMethod() == null && restaurant.getPaymentMethods().size() == 1) {
						// With exactly one method and none chosen, the method is copied into the
						// session so the delivery screen starts with it selected.
						session.setPaymentMethod(restaurant.getPaymentMethods().get(0));
					}
					// Open on delivery activity
					openDeliveryPayment();
				}
			}
		});
		// only one payment method
		if (singleOnlinePayment) {
			// Labels the row as a single method and writes that cash method into the session, so
			// validateOrder finds a payment without user input.
			SpannableString spannableString = SpannableBuilder.buildTwoLineSpannable(this, this.getString(R.string.checkout_payment_method), this.getString(R.string.checkout_payment_single_method), primarySpan, tertiarySpan, R.style.checkout_value_text);
			paymentMethodButton.setText(spannableString, TextView.BufferType.SPANNABLE);
			session.setPaymentMethod(restaurant.getPaymentMethods().get(0));
		}
		// needs to choose a payment method
		else if (paymentLabelHasToChange) {
			// Shows the required marker on the payment row until the user picks a method.
			SpannableString spannableString = SpannableBuilder.buildTwoLineSpannable(this, this.getString(R.string.checkout_payment_method), this.getString(R.string.checkout_required_value), primarySpan, tertiarySpan, R.style.checkout_value_missing);
			paymentMethodButton.setText(spannableString, TextView.BufferType.SPANNABLE);
		}

		// SMS refresh
		if (session.isNoSmsFlowEnabled()) {

			// In the no-SMS flow the row summarizes notification settings and opens the
			// notifications screen with request code 117.
			refreshSmsLabel();
			smsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUserNotifications();
				}
			});

		}
		else if (session.isCountryEnableSMS()) {
			// A stored mobile is shown only when it is nonempty and the user receives SMS.
			if ( session.getUserMobile() != null && !session.getUserMobile().equals("") && session.isUserReceiveSMS()) {
				SpannableString spannableString = SpannableBuilder.buildLabeledTwoLineSpannable(this, this.getString(R.string.checkout_sms_label), session.getUserMobile(), primarySpan, tertiarySpan, R.style.checkout_value_text);
				smsButton.setText(spannableString, TextView.BufferType.SPANNABLE);
			}
			else {
				// Clears the mobile so validateOrder, sendOrder and buildUserDT treat the user as
				// having no SMS number.
				session.setUserMobile("");
				SpannableString spannableString = SpannableBuilder.buildLabeledTwoLineSpannable(this, this.getString(R.string.checkout_sms_label), this.getString(R.string.checkout_optional_value), primarySpan, tertiarySpan, R.style.checkout_value_missing);
				smsButton.setText(spannableString, TextView.BufferType.SPANNABLE);
			}
			// SMS interaction
			smsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the mobile dialog fragment; its answer comes back through
					// onMobileConfirmed.
					showSmsDialog();
				}
			});
		}
		else {
			// Countries with neither flow hide the SMS row and its divider.
			smsButton.setVisibility(View.GONE);
			smsDivider.setVisibility(View.GONE);
		}

		// Identity card interaction
		session.getSelectedCountry().setIdentityCardBehaviourString(session.getSelectedCountry().getIdentityCardBehaviourString());
		// The identity row appears when the country's behaviour is anything but NO or when the
		// restaurant requires the document.
		if (session.getSelectedCountry().identityCardBehaviourEnum != Country.IdentityCardBehaviour.NO || restaurant.isMandatoryIdentityCard()) {
			String identity = session.getUserUserIdentityCard();
			// Labels exist for br, co, and ve or ec (ve and ec share one string as both label and
			// hint); other countries keep the empty defaults.
			if (session.returnCountryCode().equals("br")) {
				identityCardLabel = getString(R.string.identity_card_label_br);
				identityCardHint = getString(R.string.identity_card_value_label_br);
			}
			else if (session.returnCountryCode().equals("co")) {
				identityCardLabel = getString(R.string.identity_card_label_co);
				identityCardHint = getString(R.string.identity_card_value_label_co);
			}
			else if (session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("ec")) {
				identityCardLabel = getString(R.string.identity_card_label_ve);
				identityCardHint = identityCardLabel;
			}

			identityCardButton.setVisibility(View.VISIBLE);
			identityCardDivider.setVisibility(View.VISIBLE);

			// style, color and size feed the row's spannable: color is passed as the first line
			// and size as the second, with style applied to the second line.
			int style = R.style.checkout_value_text;
			String color = "";
			String size = "";

			// With no document stored, the second line reads required for ve, co, ec or a
			// restaurant that demands it, and optional otherwise; for example a br user with a
			// restaurant that does not require it sees optional.
			if (identity == null || session.getUserUserIdentityCard().equals("")) {
				style = R.style.checkout_value_missing;
				if (session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("co") || session.returnCountryCode().equals("ec") || restaurant.isMandatoryIdentityCard()) {
					color = identityCardLabel;
					size = getString(R.string.checkout_required_value);
				}
				else {
					color = identityCardLabel;
					size = getString(R.string.checkout_optional_value);
				}
			}
			else {
				// With a document stored, ve and ec show the label above the number, while other
				// countries show the hint above it.
				if (session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("ec")) {
					color = identityCardLabel;
					size = session.getUserUserIdentityCard();
				}
				else {
					color = identityCardHint;
					size = session.getUserUserIdentityCard();
				}
			}
			if (identity == null || session.getUserUserIdentityCard().equals("")) {
				SpannableString spannableString = SpannableBuilder.buildTwoLineSpannableWithSizes(this, color, size, primarySpan, tertiarySpan, R.style.checkout_label_text, style);
				identityCardButton.setText(spannableString, TextView.BufferType.SPANNABLE);
			}
			else {
				SpannableString spannableString = SpannableBuilder.buildTwoLineSpannableWithSizes(this, color, size, primarySpan, tertiarySpan, R.style.checkout_label_text, style);
				identityCardButton.setText(spannableString, TextView.BufferType.SPANNABLE);
			}

			identityCardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Dialog 53 is the identity dialog built in onCreateDialog; it validates the
					// entry per country before saving it into the session.
					showDialog(53);
				}
			});
		}

		// Order notes interaction
		orderNotesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dialog 51 is the order notes dialog built in onCreateDialog.
				showDialog(51);
			}
		});
		// Existing notes from the session are shown stacked under the label when the screen opens.
		if (!session.getOrderNotes().equals("")) {
			SpannableString spannableString = SpannableBuilder.buildStackedSpannable(this, this.getString(R.string.checkout_order_notes_label), session.getOrderNotes(), primarySpan, tertiarySpan, R.style.checkout_value_text);
			orderNotesButton.setText(spannableString, TextView.BufferType.SPANNABLE);
		}

		// With no payment methods loaded, requestPaymentMethods fetches them. Code above this
		// point checks for them before use, and updateStamps runs again once they arrive.
		if (restaurant.getPaymentMethods() == null) {
			requestPaymentMethods();
		}

		// GTM checkout
		GtmEventTracker.getInstance().trackCheckoutLoaded(this, session, restaurant);
		// When the engagement tracker is enabled in preferences, the checkout date is recorded
		// with it.
		if (AppPreferences.isAppboyEnabled(getApplicationContext())) {
			AppboyTracker.getInstance().setLastCheckoutDate(this);
		}
	}
	
	/**
	 * Applies the stamps reward when the restaurant has stamps, the session enables them, and
	 * either enough stamps are collected (has ≥ needed) or the state is ABANDONED. A zero total
	 * means a fully free order: the payment row is hidden and a cash method is stored; otherwise
	 * the partial reward is described under the total. It is called from onCreate,
	 * updateShippingCharge and the restaurant callback, the last one once payment methods exist.
	 */
	private void updateStamps() {
		// Check if Stamps are valid and enabled
		if (restaurant.getStamps() != null && session.stampsEnabled()
				&& (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded() || restaurant.getStamps().getState().equals("ABANDONED"))) {

			// Use Stamp Resto Abandoned and already used
			if (restaurant.getStamps().getState().equals("ABANDONED") && restaurant
					.getStamps().getAverage() <= 0) {
				// An abandoned reward with an average of zero or less counts as already consumed,
				// so nothing is applied and stampsApplied stays false.
				Log.v("Stamps", "Resto abandoned Stamps, and user already consumed it");
			}
			else {
				// Set before the total check so both the free and the partial branches count as
				// applied for later shipping updates.
				stampsApplied = true;

				// Check for full Stamps usage
				Double total_ = Double.valueOf(session.getTotal().replace(session.getCurrencySymbol(), "").replace(",", "."));                    
				// The total is parsed after stripping the currency symbol and swapping the comma,
				// so "$0,00" becomes 0.0 and takes the free-order branch.
				if (total_ == 0) {
					stampsContainer.setVisibility(View.VISIBLE);
					stampsText.setText(getString(R.string.stamps_free_order, session.getCurrencySymbol() + twoDecimalFormat.format(restaurant.getStamps().getAverage())));
					paymentMethodButton.setVisibility(View.GONE);
					paymentDivider.setVisibility(View.GONE);                        
					// setting payment method as cash.
					for (int i = 0; restaurant.getPaymentMethods() != null && i < restaurant.getPaymentMethods().size(); i++) {
						if (restaurant.getPaymentMethods().get(i).getUiType().equals(getString(R.string.ui_type_cash))) {
							session.setPaymentMethod(restaurant.getPaymentMethods().get(i));
						}                            
					}
				}
				else {
					// Partial Stamp's usage
					stampsPartial = true;
					// A partial reward hides the free-order container and shows the detail text
					// instead.
					stampsContainer.setVisibility(View.GONE);
					// The message joins the free-order amount from the stamps average, the partial
					// text and the remaining session total, with the total in the second typeface.
					SpannableString spannableString = SpannableBuilder.buildConcatenatedSpannable(this, 
							getString(R.string.stamps_free_order, session.getCurrencySymbol() + twoDecimalFormat.format(restaurant.getStamps().getAverage())) + "." + getString(R.string.stamps_partial, ""), 
							session.getTotal() + "." , primarySpan, secondarySpan);
					stampsDetailText.setText(spannableString);
					stampsDetailText.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * OnClick callback for Stamps container.
	 */
	public void onCheckoutStampClick(View view) {
		// Dialog 109 is not built in this class's onCreateDialog, so it reaches
		// super.onCreateDialog through the final else. The two checks match the stamps conditions
		// but do not look at the session flag or the average.
		if (restaurant.getStamps() != null && restaurant.getStamps().getHas() 
				>= restaurant.getStamps().getNeeded()) {
			showDialog(109);
		} else if (restaurant.getStamps() != null && restaurant.getStamps().getState()
				.equals("ABANDONED")) {
			showDialog(109);	
		}
	}

	/**
	 * Closes the screen when the time since calendar reaches ApiConfig.maxAttempts minutes;
	 * otherwise it restarts the clock from now. It runs on restore in onCreate and on every
	 * onResume, so each resume within the limit pushes the deadline forward.
	 */
	public void applyLoginResult() {
		Calendar now = Calendar.getInstance();
		// The limit is maxAttempts minutes in milliseconds; if it were 30, the limit would be
		// 1,800,000 ms, and a 31-minute gap would trigger onBackPressed.
		long limit = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts, TimeUnit.MINUTES);               
		long diff = now.getTime().getTime() - calendar.getTime().getTime() ;

		if (diff >= limit) {
			onBackPressed();
		}
		else {
			// Gets the current time if user editing Dialog 
			calendar = Calendar.getInstance();
		}        
	}

	/**
	 * Rechecks the checkout timeout each time the screen comes back to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		applyLoginResult();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Only stores the new intent so later getIntent calls return it; session and restaurant are
	 * not reread from it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	/**
	 * Recomputes the total when the revalidated shipping differs from the stored shipping, or when
	 * the amounts match but the country-changed preference is set. Percentage shipping rebuilds
	 * the total from the cart; fixed shipping adjusts the displayed total by the difference. Both
	 * branches then store the new shipping on the restaurant, so a later call with the same data
	 * finds the amounts equal.
	 */
	private void updateShippingCharge() {
		// Check if applies to delivery order and if ValidateCoordinates is valid
		if (restaurant.getValidateCoordinatesObject() == null || restaurant.isPickUp()) {
			shippingInfoLayout.setVisibility(View.GONE);
			return;
		}

		if (restaurant.getValidateCoordinatesObject() != null) {
			// Any difference between stored and revalidated shipping shows the banner and triggers
			// a new total.
			if (!restaurant.getShippingAmount().equals(restaurant.getValidateCoordinatesObject().getShippingAmount())) {
				shippingChanged = true;
			}
			// Country changes already loaded
			else if (restaurant.getShippingAmount().equals(restaurant.getValidateCoordinatesObject().getShippingAmount()) && AppPreferences.isCountryChanged(this)) {
				shippingChanged = true;
			}
		}

		if (shippingChanged) {
			shippingInfoLayout.setVisibility(View.VISIBLE);
			// Reads the current total back from the label with currencyPrefix removed and commas
			// turned to dots, so the label text must parse as a number once the prefix is gone.
			double totalPayment = Double.parseDouble(totalView.getText().toString().replace(currencyPrefix, "").replace(",", "."));

			if (restaurant.getValidateCoordinatesObject().isShippingAmountIsPercentage()) {
				if (restaurant.getValidateCoordinatesObject().getShippingAmount() > 0) {
					shippingInfoText.setText(getString(R.string.shipping_changed_prefix) + " " + 
							twoDecimalFormat.format(restaurant.getValidateCoordinatesObject().getShippingAmount()) + "% " + getString(R.string.shipping_changed_suffix));
				}
				else {
					shippingInfoText.setText(getString(R.string.shipping_free));
				}

				double newTotal;
				if (restaurant.getValidateCoordinatesObject().getShippingAmount() > 0) {
					// New total is cart total plus the percentage of it; a cart of 200 with 10%
					// shipping gives 200 × 0.10 + 200 = 220.
					newTotal = (session.getCart().getAmountTotal() * (restaurant.getValidateCoordinatesObject().getShippingAmount() / 100)) + session.getCart().getAmountTotal();
				}
				else {
					newTotal = session.getCart().getAmountTotal();
				}

				// Storing the revalidated amount makes the next comparison see equal values.
				restaurant.setShippingAmount(restaurant.getValidateCoordinatesObject().getShippingAmount());

				// Apply new amounts
				if (stampsApplied) {
					session.setSubtotal(newTotal);
					if (session.getSubtotal() > restaurant.getStamps().getAverage() ) {
						session.setTotal(session.getCurrencySymbol() + twoDecimalFormat.format(session.getSubtotal() - restaurant.getStamps().getAverage()));
						totalView.setText(session.getCurrencySymbol() + twoDecimalFormat.format(session.getSubtotal() - restaurant.getStamps().getAverage()));
					} else {
						// When the stamps average covers the whole subtotal, the label shows zero
						// and the session total is left as it was.
						totalView.setText(session.getCurrencySymbol() + "0");
					}
					updateStamps();
				}
				else {
					// Without stamps the session total is stored as the raw double string, such as
					// "220.0", with no currency symbol.
					session.setTotal(String.valueOf(newTotal));
					totalView.setText(session.getCurrencySymbol() + twoDecimalFormat.format(newTotal));
				}
			}
			else {
				// Fixed shipping: the banner shows the new amount with the currency symbol, or the
				// free-shipping text when the amount is zero.
				if (restaurant.getValidateCoordinatesObject().getShippingAmount() > 0) {
					shippingInfoText.setText(getString(R.string.shipping_changed_prefix) + " " +
							session.getCurrencySymbol() +
							twoDecimalFormat.format(restaurant.getValidateCoordinatesObject().getShippingAmount()) + " " +
							getString(R.string.shipping_changed_suffix));
				} else {
					shippingInfoText.setText(getString(R.string.shipping_free));
				}
				double newTotal;
				if (restaurant.getShippingAmount() > restaurant.getValidateCoordinatesObject().getShippingAmount()) {
					// Cheaper shipping lowers the total by the difference: a total of 300 with old
					// shipping 50 and new shipping 30 gives 280.
					newTotal = totalPayment - (restaurant.getShippingAmount() - restaurant.getValidateCoordinatesObject().getShippingAmount());
				}
				// Country changes already loaded
                else if (restaurant.getShippingAmount().equals(restaurant.getValidateCoordinatesObject().getShippingAmount()) && AppPreferences.isCountryChanged(this)) {
                	// Equal amounts after a country change keep the displayed total as it is.
                	newTotal = totalPayment;
                }				
				else {
					// Dearer shipping raises the total by the difference: a total of 300 with old
					// shipping 30 and new shipping 50 gives 320.
					newTotal = restaurant.getValidateCoordinatesObject().getShippingAmount() - restaurant.getShippingAmount() + totalPayment;
				}

				// Stored after newTotal is computed because both formulas above read the old
				// shipping amount.
				restaurant.setShippingAmount(restaurant.getValidateCoordinatesObject().getShippingAmount());

				// Apply new amounts
				if (stampsApplied) {
					// The subtotal moves by the same amount as the total; a subtotal of 250 with
					// totalPayment 300 and newTotal 280 becomes 230 before the stamps average is
					// subtracted.
					session.setSubtotal(session.getSubtotal() - (totalPayment - newTotal));
					if (session.getSubtotal() > restaurant.getStamps().getAverage() ) {
						session.setTotal(session.getCurrencySymbol() + twoDecimalFormat.format(session.getSubtotal() - restaurant.getStamps().getAverage()));
						totalView.setText(session.getCurrencySymbol() + twoDecimalFormat.format(session.getSubtotal() - restaurant.getStamps().getAverage()));
					} else {
						totalView.setText(session.getCurrencySymbol() + "0");
					}
					updateStamps();                    
				} else {
					session.setTotal(String.valueOf(newTotal));
					totalView.setText(session.getCurrencySymbol() + twoDecimalFormat.format(newTotal));
				}
			}
		}
		else{
			// No shipping change means no banner.
			shippingInfoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Cancels each task still referenced and closes its dialog, then dismisses the progress dialog
	 * so it does not outlive the activity window.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (restaurantTask != null) {
			restaurantTask.cancelDialog();
			restaurantTask.cancel(true);
		}
		if (recentOrdersTask != null) {
			recentOrdersTask.cancelDialog();
			recentOrdersTask.cancel(true);
		}
		if (registerOrderTask != null) {
			registerOrderTask.cancelDialog();
			registerOrderTask.cancel(true);
		}
		if (trackingTask2 != null) {
			trackingTask2.cancelDialog();
			trackingTask2.cancel(true);
		}    	
		if (decidirTokenTask != null) {
			decidirTokenTask.cancelDialog();
			decidirTokenTask.cancel(true);
		}

		hideProgress();
	}

	/**
	 * Reloads the restaurant to get its payment methods and related settings. lastTaskName is
	 * recorded first so onTrackingFinished can rerun this request after initApplication.
	 */
	private void requestPaymentMethods() {
		lastTaskName = "mTaskGetPaymentMethods";
		if (AppPreferences.hasToInitialize(getApplicationContext())) {
			initApplication();
		}
		else {

			// Each provider flag needs both the session's provider configuration and the build's
			// resource boolean to be true.
			boolean visaNetEnabled = session.getVisaNetItem(AppPreferences.getPaymentProvidersConfig(getApplicationContext())).isEnabled() && getResources().getBoolean(R.bool.visanet_enabled);

			boolean edenredEnabled = session.getEdenredItem(AppPreferences.getPaymentProvidersConfig(getApplicationContext())).isEnabled() && getResources().getBoolean(R.bool.edenred_enabled);

			boolean netsEnabled = getResources().getBoolean(R.bool.nets_enabled);

			boolean cobisaEnabled = getResources().getBoolean(R.bool.cobisa_enabled);

			boolean decidirEnabled = session.isDecidirEnabled() && getResources().getBoolean(R.bool.decidir_enabled);

			restaurantTask = new GetRestaurantByIDTask(this, JSONClient.DialogType.NORMAL, session.hasNewCategoriesEnabled());
			restaurantTask.setCallback(restaurantCallback);
			// The arguments are the restaurant id followed by the five provider flags in the order
			// computed above.
			restaurantTask.execute(restaurant.getId(), visaNetEnabled, edenredEnabled, netsEnabled, cobisaEnabled, decidirEnabled);
		}
	}

	/**
	 * The home button in the action bar behaves exactly like the back button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Always finishes with RESULT_CANCELED, returning the possibly edited session and restaurant
	 * plus the address and schedule flags, so the caller picks up changes made during checkout.
	 */
	@Override
	public void onBackPressed() {
		forceSubmit = false;
		// Mirrors shippingChanged into preferences so the caller knows whether shipping must be
		// refreshed.
		if (shippingChanged) {
			AppPreferences.setHasToRefreshShipping(this, true);
		} else {
			AppPreferences.setHasToRefreshShipping(this, false);
		}
		Intent intent = new Intent();
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_restaurant", restaurant);
		intent.putExtra("has_entered_to_my_addresses", returnedFromAddresses);
		intent.putExtra("another_schedule_requested", anotherScheduleRequested);
		setResult(RESULT_CANCELED, intent);
		
		finish();
	}

	/**
	 * Opens contact phone dialog 49.
	 */
	public void onContactPhoneClick(View view) {
		showDialog(49);
	}

	/**
	 * Runs before every showing of a managed dialog, including cached ones.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (51 == id || 53 == id ||
				49 == id) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The text-entry dialogs (51, 53 and 49) force the soft keyboard open on every
			// showing.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} else if (93 == id) {
			paymentWarningDialog = dialog;
		}else if (94 == id) {
			paymentErrorDialog = dialog;
			TextView messageView = (TextView)paymentErrorDialog.findViewById(R.id.payment_error_message);
			// Dialog 94 is built once and then reused, so the current dialogMessage2 is copied in
			// here; otherwise a second error would show the first message.
			messageView.setText(dialogMessage2);
		}
	}

	/**
	 * Builds the managed dialogs by id. The activity calls this once per id and caches the result
	 * until removeDialog, so the values captured here stay fixed for later showings unless
	 * onPrepareDialog updates them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Dialog 60 is the base class's infoDialog with an extra dismiss listener. The listener
		// checks dialogMessage at dismiss time and reopens the delivery payment screen after the
		// mandatory-amount or invalid-order message.
		if (60 == id) {
			super.onCreateDialog(id);
			infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (dialogMessage.equals(getString(R.string.checkout_mandatory_payment_amount)) || dialogMessage.equals(getString(R.string.order_invalid_data))) {					    
						openDeliveryPayment();
					}
				}
			});
			dialog = infoDialog;
		}
		else if (49 == id) {
			// Contact phone dialog: it prefills the stored phone, opens the keyboard, and on
			// confirm saves the full text to the session while the row shows a shortened copy.
			contactPhoneDialog = new Dialog(this);
			contactPhoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			contactPhoneDialog.setContentView(R.layout.dialog_contact_phone);

			TextView titleView = (TextView) contactPhoneDialog.findViewById(R.id.contact_phone_title);
			titleView.setTypeface(robotoMedium);
			titleView.setText(this.getString(R.string.checkout_contact_phone));

			TextView exampleCondition = (TextView) contactPhoneDialog.findViewById(R.id.contact_phone_example);
			exampleCondition.setTypeface(robotoLight);

			final EditText phoneField = (EditText) contactPhoneDialog.findViewById(R.id.contact_phone_field);
			phoneField.setTypeface(robotoRegular);
			// Prefills the field with the stored contact phone only when there is one.
			if (!session.getContactPhone().equals("")) {
				phoneField.setText(session.getContactPhone());
			}

			// Asks for the keyboard on the phone field when the manager is available.
			final InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.showSoftInput(phoneField, 0);
			}
			phoneField.requestFocus();   

			Button cancelButton = (Button) contactPhoneDialog.findViewById(R.id.contact_phone_cancel_button);
			cancelButton.setTypeface(robotoRegular);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					inputManager.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
					contactPhoneDialog.dismiss();
				}
			});

			Button confirmButton = (Button) contactPhoneDialog.findViewById(R.id.contact_phone_confirm_button);
			confirmButton.setTypeface(robotoRegular);
			// Confirm always stores the field's text, even when empty; an empty phone puts the
			// required marker back on the row.
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View view) {
					inputManager.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
					if (!phoneField.getText().toString().equals("")) {
						// Longer text is shortened for display only: with a limit of 40, a
						// 45-character entry shows its first 40 characters plus "...".
						String modifiedText = phoneField.getText().toString().length() > maxTextLength ? 
								phoneField.getText().toString().substring(0, maxTextLength) + "..." : phoneField.getText().toString();

						SpannableString spannableString = SpannableBuilder.buildStackedSpannable(CheckOutActivity.this, CheckOutActivity.this.getString(R.string.checkout_contact_phone), modifiedText, primarySpan, tertiarySpan, R.style.checkout_value_text);
						contactPhoneButton.setText(spannableString, TextView.BufferType.SPANNABLE);

						contactPhoneButton.setText(spannableString, TextView.BufferType.SPANNABLE);
						session.setContactPhone(phoneField.getText().toString());
					}
					else {
						SpannableString spannableString = SpannableBuilder.buildStackedSpannable(CheckOutActivity.this, CheckOutActivity.this.getString(R.string.checkout_contact_phone), CheckOutActivity.this.getString(R.string.checkout_required_value), primarySpan, tertiarySpan, R.style.checkout_value_missing);
						session.setContactPhone(phoneField.getText().toString());
						// Line spacing is 5 dp in pixels; at density 2.0 that is 10 px.
						int lineSpacing = (int) (5 * displayMetrics.density);
						contactPhoneButton.setLineSpacing(lineSpacing, 1.0f);

						contactPhoneButton.setText(spannableString, TextView.BufferType.SPANNABLE);
					}
					contactPhoneDialog.dismiss();
				}
			});
			dialog = contactPhoneDialog;
		}

		else if (51 == id) {
			// Order notes dialog: same pattern as the phone dialog, and confirm also resets the
			// row's padding and margins to match the text shown.
			orderNotesDialog = new Dialog(this);
			orderNotesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			orderNotesDialog.setContentView(R.layout.dialog_order_notes);

			TextView titleView = (TextView) orderNotesDialog.findViewById(R.id.order_notes_title);
			titleView.setText(getString(R.string.order_notes_title));
			titleView.setTypeface(robotoMedium);

			TextView exampleView = (TextView) orderNotesDialog.findViewById(R.id.order_notes_example);
			exampleView.setTypeface(robotoLight);

			final EditText orderNotesField = (EditText) orderNotesDialog.findViewById(R.id.order_notes_field);
			orderNotesField.setTypeface(robotoRegular);
			orderNotesField.setHint(getString(R.string.order_notes_title));
			if (!session.getOrderNotes().equals("")) {
				orderNotesField.setText(session.getOrderNotes());
			}

			final InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.showSoftInput(orderNotesField, 0);
			}
			orderNotesField.requestFocus();

			Button cancelButton = (Button) orderNotesDialog.findViewById(R.id.order_notes_cancel_button);
			cancelButton.setTypeface(robotoRegular);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					inputManager.hideSoftInputFromWindow(orderNotesField.getWindowToken(), 0);
					orderNotesDialog.dismiss();
				}
			});

			Button confirmButton = (Button) orderNotesDialog.findViewById(R.id.order_notes_confirm_button);
			confirmButton.setTypeface(robotoRegular);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					inputManager.hideSoftInputFromWindow(orderNotesField.getWindowToken(), 0);

					// Padding is 10 dp and side margins 8 dp; at density 3.0 that gives 30 px of
					// padding and 24 px of margin.
					int paddingPixels = (int) (10 * displayMetrics.density);

					int left;
					int marginPixels = (int) (8 * displayMetrics.density);

					int right;
					int top;
					int bottom;

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					// Nonempty notes show a shortened copy, cut to maxTextLength characters plus
					// "...", and store the full text.
					if (!orderNotesField.getText().toString().equals("")) {
						String modifiedText = orderNotesField.getText().toString().length() > maxTextLength ? 
								orderNotesField.getText().toString().substring(0, maxTextLength) + "..." : orderNotesField.getText().toString();

						SpannableString spannableString = SpannableBuilder.buildStackedSpannable(CheckOutActivity.this, CheckOutActivity.this.getString(R.string.checkout_order_notes_label), modifiedText, primarySpan, tertiarySpan, R.style.checkout_value_text);
						orderNotesButton.setText(spannableString, TextView.BufferType.SPANNABLE);

						left = paddingPixels;
						right = paddingPixels;
						top = paddingPixels;
						bottom = paddingPixels;
						orderNotesButton.setText(spannableString, TextView.BufferType.SPANNABLE);

						session.setOrderNotes(orderNotesField.getText().toString());
					}
					else {
						// Empty notes store an empty string and use taller vertical padding of 16
						// dp (48 px at density 3.0) around the title-only label.
						SpannableString spannableString = SpannableBuilder.buildStackedSpannable(CheckOutActivity.this, CheckOutActivity.this.getString(R.string.order_notes_title), orderNotesField.getText().toString(), primarySpan, tertiarySpan, R.style.checkout_value_missing);
						session.setOrderNotes(orderNotesField.getText().toString());
						int lineSpacing = (int) (5 * displayMetrics.density);
						orderNotesButton.setLineSpacing(lineSpacing, 1.0f);
						left = paddingPixels;
						right = paddingPixels;
						top = (int) (16 * displayMetrics.density);
						bottom = top;
						orderNotesButton.setText(spannableString, TextView.BufferType.SPANNABLE);
					}
					// Padding and margins are applied in both branches; the new layout params
					// replace the row's existing ones.
					orderNotesButton.setPadding(left, top, right, bottom);
					params.setMargins(marginPixels, 0, marginPixels, 0);
					orderNotesButton.setLayoutParams(params);
					orderNotesDialog.dismiss();
				}
			});
			dialog = orderNotesDialog;
		}
		else if (53 == id) {
			// Identity dialog: it prefills the stored document, shows a clear icon when text
			// exists, and on confirm validates per country before saving.
			identityCardDialog = new Dialog(this);
			identityCardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			identityCardDialog.setContentView(R.layout.dialog_identity_card);

			String title = "";
			String example = "";
			// Title and example text by country; countries outside co, br, ve and ec get empty
			// strings.
			if (session.returnCountryCode().equals("co")) {
				title = getString(R.string.identity_dialog_title_co);
				example = getString(R.string.identity_dialog_example_co);
			}
			else if (session.returnCountryCode().equals("br")) {
				title = getString(R.string.identity_dialog_title_br);
				example = getString(R.string.identity_dialog_example_br);
			}
			else if (session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("ec")) {
				title = getString(R.string.identity_dialog_title_ve);
				example = getString(R.string.identity_dialog_example_ve);
			}

			TextView titleView = (TextView) identityCardDialog.findViewById(R.id.identity_card_title);
			titleView.setText(title);
			titleView.setTypeface(robotoMedium);

			TextView descriptionView = (TextView) identityCardDialog.findViewById(R.id.identity_card_description);
			descriptionView.setText(example);
			descriptionView.setTypeface(robotoLight);

			// Kept in a field so the register callback can write the server's error into it right
			// after showDialog(53) has created or reused this dialog.
			identityErrorView = (TextView) identityCardDialog.findViewById(R.id.identity_card_error);
			identityErrorView.setTypeface(robotoLight);

			final EditText identityField = (EditText) identityCardDialog.findViewById(R.id.identity_card_field);
			identityField.setTypeface(robotoRegular);

			if (session.getUserUserIdentityCard() != null && !session.getUserUserIdentityCard().equals("")) {
				identityField.setText(session.getUserUserIdentityCard());
			}

			final ImageView clearIcon = (ImageView) identityCardDialog.findViewById(R.id.identity_card_clear_icon);

			// The clear icon appears only when the field starts with text.
			if (identityField.getText().toString().equals("")) {
				clearIcon.setVisibility(View.GONE);
			}
			else {
				clearIcon.setVisibility(View.VISIBLE);
			}

			final InputMethodManager inputManager = (InputMethodManager) CheckOutActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.showSoftInput(identityField, 0);
			}
			identityField.requestFocus();

			// Typing toggles the clear icon; emptying the field also restores the normal
			// background, the ok icon and an empty error line.
			identityField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() >= 1) {
						clearIcon.setVisibility(View.VISIBLE);
					} else {
						clearIcon.setVisibility(View.GONE);
					}
					if(identityField.getText().toString().equals("")) {
						identityField.setBackgroundResource(R.drawable.field_background);
						clearIcon.setImageDrawable(okIcon);
						identityErrorView.setText("");
					}
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			// Clearing empties the field and resets the error text, its color, the icon and the
			// background to the ok state.
			clearIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					identityField.setText("");
					identityErrorView.setText("");
					identityErrorView.setTextColor(okColor);
					clearIcon.setImageDrawable(okIcon);
					identityField.setBackgroundResource(R.drawable.field_background);
				}
			});

			Button cancelButton = (Button) identityCardDialog.findViewById(R.id.identity_card_cancel_button);
			cancelButton.setTypeface(robotoRegular);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					inputManager.hideSoftInputFromWindow(identityField.getWindowToken(), 0);
					identityCardDialog.dismiss();
				}
			});

			Button confirmButton = (Button) identityCardDialog.findViewById(R.id.identity_card_confirm_button);
			confirmButton.setTypeface(robotoRegular);
			// Three outcomes: an empty field clears the stored document and closes the dialog; br
			// input must pass DocumentValidator; other countries must be numeric. Invalid input
			// keeps the dialog open with the error styling.
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View view) {
					if (identityField.getText().toString().equals("")) {
						inputManager.hideSoftInputFromWindow(identityField.getWindowToken(), 0);

						SpannableString spannableString;

						// An empty entry shows required when the country behaviour is MANDATORY or
						// the restaurant demands the document, and optional otherwise.
						if (session.getSelectedCountry().identityCardBehaviourEnum == Country.IdentityCardBehaviour.MANDATORY || restaurant.isMandatoryIdentityCard()) {
							spannableString = SpannableBuilder.buildTwoLineSpannableWithSizes(CheckOutActivity.this, identityCardLabel, getString(R.string.checkout_required_value), primarySpan, tertiarySpan, R.style.checkout_label_text, R.style.checkout_value_missing);
						}
						else {
							spannableString = SpannableBuilder.buildTwoLineSpannableWithSizes(CheckOutActivity.this, identityCardLabel, getString(R.string.checkout_optional_value), primarySpan, tertiarySpan, R.style.checkout_label_text, R.style.checkout_value_missing);
						}

						identityCardButton.setText(spannableString, TextView.BufferType.SPANNABLE);

						// Clearing the stored document means buildUserDT sends an empty identity
						// card.
						session.setUserUserIdentityCard("");

						clearIcon.setImageDrawable(okIcon);
						identityField.setBackgroundResource(R.drawable.field_background);
						identityErrorView.setText("");
						identityErrorView.setTextColor(okColor);

						identityCardDialog.dismiss();
					}
					else if (session.returnCountryCode().equals("br")) {
						// Brazilian documents go through DocumentValidator; only a valid one is
						// saved and shown under the hint.
						boolean valid = DocumentValidator.isValidDocument(identityField.getText().toString());
						if (valid) {
							inputManager.hideSoftInputFromWindow(identityField.getWindowToken(), 0);

							session.setUserUserIdentityCard(identityField.getText().toString());
							SpannableString spannableString = session.getUserUserIdentityCard() != null ? 
									SpannableBuilder.buildTwoLineSpannableWithSizes(CheckOutActivity.this, identityCardHint, session.getUserUserIdentityCard(), primarySpan, tertiarySpan, R.style.checkout_label_text, R.style.checkout_value_text) :
										SpannableBuilder.buildTwoLineSpannableWithSizes(CheckOutActivity.this, identityCardHint, "", primarySpan, tertiarySpan, R.style.checkout_label_text, R.style.checkout_value_text);

									identityCardButton.setText(spannableString, TextView.BufferType.SPANNABLE);

									clearIcon.setImageDrawable(okIcon);
									identityField.setBackgroundResource(R.drawable.field_background);
									identityErrorView.setText("");
									identityErrorView.setTextColor(okColor);

									identityCardDialog.dismiss();
						}
						else {
							identityErrorView.setText(getString(R.string.identity_error_br));
							identityErrorView.setTextColor(errorColor);

							clearIcon.setImageDrawable(errorIcon);
							identityField.setBackgroundResource(R.drawable.field_background_error);
						}
					}
					else {
						// Other countries accept the entry only when AccentStripper reports the
						// field as numeric text.
						boolean valid = AccentStripper.isNumericText(identityField);
						if (valid) {
							inputManager.hideSoftInputFromWindow(identityField.getWindowToken(), 0);

							session.setUserUserIdentityCard(identityField.getText().toString());

							SpannableString spannableString = session.getUserUserIdentityCard() != null ? 
									SpannableBuilder.buildTwoLineSpannableWithSizes(CheckOutActivity.this, identityCardHint, session.getUserUserIdentityCard(), primarySpan, tertiarySpan, R.style.checkout_label_text, R.style.checkout_value_text) : 
										SpannableBuilder.buildTwoLineSpannableWithSizes(CheckOutActivity.this, identityCardHint, "", primarySpan, tertiarySpan, R.style.checkout_label_text, R.style.checkout_value_text);

									identityCardButton.setText(spannableString, TextView.BufferType.SPANNABLE);

									clearIcon.setImageDrawable(okIcon);
									identityField.setBackgroundResource(R.drawable.field_background);
									identityErrorView.setText("");
									identityErrorView.setTextColor(okColor);

									identityCardDialog.dismiss();
						}
						else {
							// The error text is the ve string for ve and ec, and the co string for
							// every other country.
							if (session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("ec")) {
								identityErrorView.setText(getString(R.string.identity_error_ve));
							} else {
								identityErrorView.setText(getString(R.string.identity_error_co));
							}
							identityErrorView.setTextColor(errorColor);
							clearIcon.setImageDrawable(errorIcon);
							identityField.setBackgroundResource(R.drawable.field_background_error);
						}
					}
				}
			});
			dialog = identityCardDialog;
		}
		else if (54 == id) {
			// Closed-restaurant dialog 54: it cannot be cancelled with back, and its button only
			// dismisses it.
			closedDialog = new Dialog(this);
			closedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			closedDialog.setCancelable(false);
			closedDialog.setContentView(R.layout.dialog_message);

			TextView titleView = (TextView) closedDialog.findViewById(R.id.message_dialog_title);
			titleView.setText(getString(R.string.restaurant_closed_title));
			titleView.setTypeface(robotoMedium);

			TextView messageView = (TextView) closedDialog.findViewById(R.id.message_dialog_text);
			messageView.setText(getString(R.string.restaurant_closed_message));
			messageView.setTypeface(robotoRegular);

			Button retryButton = (Button) closedDialog.findViewById(R.id.message_dialog_button);
			retryButton.setTypeface(robotoRegular);
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					closedDialog.dismiss();
				}
			});
			dialog = closedDialog;
		}
		else if (79 == id) {
			// Dialog 79 reuses the closed title with the no-preorder message; its button only
			// dismisses it.
			closedLaterDialog = new Dialog(this);
			closedLaterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			closedLaterDialog.setCancelable(false);
			closedLaterDialog.setContentView(R.layout.dialog_message);

			TextView titleView = (TextView) closedLaterDialog.findViewById(R.id.message_dialog_title);
			titleView.setText(getString(R.string.restaurant_closed_title));
			titleView.setTypeface(robotoMedium);

			TextView messageView = (TextView) closedLaterDialog.findViewById(R.id.message_dialog_text);
			messageView.setTypeface(robotoRegular);
			messageView.setText(getString(R.string.restaurant_no_preorder_message));

			Button retryButton = (Button) closedLaterDialog.findViewById(R.id.message_dialog_button);
			retryButton.setTypeface(robotoRegular);
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					closedLaterDialog.dismiss();
				}
			});
			dialog = closedLaterDialog;
		}
		else if (80 == id) {
			// Dialog 80 reuses the closed title with the invalid delivery date message; its button
			// only dismisses it.
			deliveryDateDialog = new Dialog(this);
			deliveryDateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			deliveryDateDialog.setCancelable(false);
			deliveryDateDialog.setContentView(R.layout.dialog_message);

			TextView titleView = (TextView) deliveryDateDialog.findViewById(R.id.message_dialog_title);
			titleView.setTypeface(robotoMedium);
			titleView.setText(getString(R.string.restaurant_closed_title));

			TextView messageView = (TextView) deliveryDateDialog.findViewById(R.id.message_dialog_text);
			messageView.setTypeface(robotoRegular);
			messageView.setText(getString(R.string.invalid_delivery_date_message));

			Button retryButton = (Button) deliveryDateDialog.findViewById(R.id.message_dialog_button);
			retryButton.setTypeface(robotoRegular);
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					deliveryDateDialog.dismiss();
				}
			});
			dialog = deliveryDateDialog;
		}
		else if (81 == id) {
			// Dialog 81 offers two choices: going home, which clears the order, or scheduling
			// again, which returns to the caller with anotherScheduleRequested set. Cancel, back
			// or a touch outside just close it.
			openLaterDialog = new Dialog(this);
			openLaterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);                        
			openLaterDialog.setCancelable(true);
			openLaterDialog.setCanceledOnTouchOutside(true);
			openLaterDialog.setContentView(R.layout.dialog_opens_later);

			ListView listItems = (ListView) openLaterDialog.findViewById(R.id.opens_later_list);

			// Mode 2 is View.OVER_SCROLL_NEVER, applied only above API level 8.
			if (Build.VERSION.SDK_INT > 8) {
				listItems.setOverScrollMode(2);
			}

			TextView titleView = (TextView) openLaterDialog.findViewById(R.id.opens_later_title);
			titleView.setTypeface(robotoMedium);
			titleView.setText(getString(R.string.opens_later_title));

			ArrayList<FlaggedLabel> options = new ArrayList<FlaggedLabel>();
			options.add(new FlaggedLabel(false, getString(R.string.opens_later_go_home)));
			options.add(new FlaggedLabel(false, getString(R.string.opens_later_schedule)));

			SelectableTextAdapter adapter = new SelectableTextAdapter(this, options);
			listItems.setAdapter(adapter);

			listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Marks the tapped row as the only active one, then acts on it by comparing
					// its label with the two resource strings.
					SelectableTextAdapter adapter = (SelectableTextAdapter) parent.getAdapter();
					FlaggedLabel selectedOption = adapter.getItem(position);

					for (int i = 0;i < adapter.getCount();i++) {
						adapter.getItem(i).setActive(false);
					}

					adapter.getItem(position).setActive(true);
					adapter.notifyDataSetChanged();

					if (selectedOption.getLabel().equals(getString(R.string.opens_later_go_home))) {
						openLaterDialog.dismiss();
						goToHome();

					}
					else if (selectedOption.getLabel().equals(getString(R.string.opens_later_schedule))) {
						openLaterDialog.dismiss();
						// The flag is set before onBackPressed so it is included in the returned
						// intent.
						anotherScheduleRequested = true;
						onBackPressed();
					}
				}
			});

			Button cancelButton = (Button) openLaterDialog.findViewById(R.id.opens_later_cancel_button);
			cancelButton.setTypeface(robotoRegular);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openLaterDialog.dismiss();
				}
			});
			dialog = openLaterDialog;
		}
		else if (93 == id) {
			// Payment choice dialog 93 for restaurants that mix online and delivery methods: one
			// button opens the delivery screen, the other the online screen.
			paymentWarningDialog = new Dialog(this);
			paymentWarningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			paymentWarningDialog.setContentView(R.layout.dialog_payment_warning);

			TextView titleView = (TextView) paymentWarningDialog.findViewById(R.id.payment_warning_title);
			titleView.setTypeface(robotoMedium);

			Button deliveryButton = (Button) paymentWarningDialog.findViewById(R.id.payment_warning_delivery_button);
			deliveryButton.setTextColor(buttonTextColors);
			deliveryButton.setTypeface(robotoLight);
			deliveryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openDeliveryPayment();
					paymentWarningDialog.dismiss();
				}
			});

			Button visaNetButton = (Button) paymentWarningDialog.findViewById(R.id.payment_warning_online_button);

			int padding = 0;
			// Density-tuned spacing for the online button's icon; at HIGH density (1.5) the icon
			// padding is 14 × 1.5 = 21 px and the left padding 18 × 1.5 = 27 px, while XHIGH and
			// XXHIGH keep the layout's left padding.
			switch (displayMetrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				padding = (int) (15 * displayMetrics.density);
				visaNetButton.setPadding((int) (19 * displayMetrics.density), 0, 0 , 0 );
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				padding = (int) (14 * displayMetrics.density);
				visaNetButton.setPadding((int) (18 * displayMetrics.density), 0, 0 , 0 );
				break;
			case DisplayMetrics.DENSITY_HIGH:
				padding = (int) (14 * displayMetrics.density);
				visaNetButton.setPadding((int) (18 * displayMetrics.density), 0, 0 , 0 );
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				padding = (int) (15 * displayMetrics.density);
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				padding = (int) (13 * displayMetrics.density);
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				padding = (int) (16 * displayMetrics.density);
				visaNetButton.setPadding((int) (18 * displayMetrics.density), 0, 0 , 0 );
				break;
			default:
				padding = (int) (13 * displayMetrics.density);
				break;
			}

			visaNetButton.setCompoundDrawablePadding(padding);
			visaNetButton.setTextColor(buttonTextColors);
			visaNetButton.setTypeface(robotoLight);
			visaNetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openOnlinePayment();
					paymentWarningDialog.dismiss();
				}
			});

			Button cancelButton = (Button) paymentWarningDialog.findViewById(R.id.payment_warning_cancel_button);
			cancelButton.setTypeface(robotoRegular);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					paymentWarningDialog.dismiss();
				}
			});
			dialog = paymentWarningDialog;
		}
		else if (94 == id) {
			// Payment error dialog 94 cannot be cancelled with back; it offers delivery payment,
			// another online attempt, or just closing.
			paymentErrorDialog = new Dialog(this);
			paymentErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			paymentErrorDialog.setCancelable(false);   
			paymentErrorDialog.setContentView(R.layout.dialog_payment_error);
			TextView messageView = (TextView) paymentErrorDialog.findViewById(R.id.payment_error_message);
			messageView.setTypeface(robotoMedium);
			messageView.setText(dialogMessage2);
			Button deliveryButton = (Button) paymentErrorDialog.findViewById(R.id.payment_error_delivery_button);
			deliveryButton.setTypeface(robotoRegular);
			deliveryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					paymentErrorDialog.dismiss();
					openDeliveryPayment();
				}
			});
			// With only online methods there is no delivery alternative, so that button is hidden.
			if (onlyOnlinePayments) {
				deliveryButton.setVisibility(View.GONE);
			}
			Button visaNetButton = (Button) paymentErrorDialog.findViewById(R.id.payment_error_online_button);
			visaNetButton.setTypeface(robotoRegular);
			visaNetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					paymentErrorDialog.dismiss();
					openOnlinePayment();
				}
			});
			Button changePaymentMethodButton = (Button) paymentErrorDialog.findViewById(R.id.payment_error_cancel_button);
			changePaymentMethodButton.setTypeface(robotoRegular);
			changePaymentMethodButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					paymentErrorDialog.dismiss();
				}
			});
			dialog = paymentErrorDialog;
		}
		else if (106 == id) {
			// Address confirmation dialog 106 repeats the street and door number; confirming
			// continues with the same routing as the end of submitOrder.
			addressConfirmDialog = new Dialog(this);
			addressConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			addressConfirmDialog.setCancelable(true);
			addressConfirmDialog.setContentView(R.layout.dialog_address_confirmation);

			TextView confirmView = (TextView) addressConfirmDialog.findViewById(R.id.address_confirmation_header);
			confirmView.setTypeface(robotoLight);

			TextView question = (TextView) addressConfirmDialog.findViewById(R.id.address_confirmation_address);
			question.setText(session.getAddress().getStreet() + " " + session.getAddress().getDoorNumber());
			question.setTypeface(robotoMedium);

			TextView hint = (TextView) addressConfirmDialog.findViewById(R.id.address_confirmation_hint);
			hint.setTypeface(robotoRegular);

			Button nextButton = (Button) addressConfirmDialog.findViewById(R.id.address_confirmation_confirm_button);
			nextButton.setTypeface(robotoBold);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					addressConfirmDialog.dismiss();
					// Uses the tracking task first when the tracking flow preference is
					// "broadcast"; that task's callback then registers the order.
					if (AppPreferences.getTrackingFlow(getApplicationContext()).equals("broadcast")) {
						startTracking2();
					}
					else {
						registerOrder();
					}
				}
			});

			Button cancelButton = (Button) addressConfirmDialog.findViewById(R.id.address_confirmation_change_button);
			cancelButton.setTypeface(robotoBold);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					addressConfirmDialog.dismiss();
					// Changing the address simulates a tap on the address row, which opens the
					// address screen with request code 2.
					addressButton.performClick();
				}
			});

			dialog = addressConfirmDialog;
		}
		else {
			// Ids not handled here, including 59 and 109, go to the base class.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Leaves checkout for the home screen, first clearing the cart, notes, contact phone, payment
	 * method and card data from the session it passes along.
	 */
	private void goToHome() {
		Intent intent = new Intent(this, HomeActivity.class);

		session.getCart().clear();
		session.setOrderNotes("");
		session.setContactPhone("");
		session.setPaymentMethod(null);
		session.clearCreditCardData();

		intent.putExtra("extra_session", session);
		// CLEAR_TOP with SINGLE_TOP brings an existing home activity to the front and finishes
		// everything above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Writes the payment row with the fixed label above the given description.
	 */
	private void setPaymentLabel(String description) {
		SpannableString spannableString = SpannableBuilder.buildTwoLineSpannable(this, this.getString(R.string.checkout_payment_method), description, primarySpan, tertiarySpan, R.style.checkout_value_text);

		paymentMethodButton.setText(spannableString, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Returns true when the cart is below the revalidated delivery minimum and false otherwise.
	 * Both outcomes also rewire the send button, so each call replaces the previous click
	 * listener.
	 */
	private boolean checkMinimumAmount() {
		double carTotal = calculateCartTotal();
		boolean minimumAmountError = true;

		// Update minimum in case it changed at BE
		if (restaurant.getValidateCoordinatesObject() != null) {
			// The revalidated minimum is copied into the restaurant and a static Session field,
			// and the menu fragment is flagged to reload.
			restaurant.setMinDeliveryAmount(restaurant.getValidateCoordinatesObject().getMinDeliveryAmount());
			Session.newMinimumFromValidateCoordinates = restaurant.getValidateCoordinatesObject().getMinDeliveryAmount();
			RestaurantMenuFragment.needsReload = true;
		}

		// Validate Min Delivery from Coordinates
		if (restaurant.getValidateCoordinatesObject() != null && restaurant.getValidateCoordinatesObject().getMinDeliveryAmount() > carTotal) {
			// The button shows how much is missing: a minimum of 150 with a cart of 120 shows 30.
			sendOrderButton.setText(getString(R.string.minimum_amount_prefix) + " " + session.getCurrencySymbol() + twoDecimalFormat.format(restaurant.getValidateCoordinatesObject().getMinDeliveryAmount() - carTotal) + " " + getString(R.string.minimum_amount_suffix));
			sendOrderButton.setTextColor(getResources().getColor(R.color.send_order_disabled_text));
			sendOrderButton.setBackgroundResource(R.drawable.send_order_disabled_background);
			shippingInfoText.setText(getString(R.string.minimum_amount_changed) + " " + session.getCurrencySymbol() + twoDecimalFormat.format(restaurant.getValidateCoordinatesObject().getMinDeliveryAmount()) + "\n" + getString(R.string.minimum_amount_hint));
			shippingInfoLayout.setVisibility(View.VISIBLE);

			// Below the minimum, tapping send goes back to the menu instead of sending.
			sendOrderButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		else {
			// Minimum met: the button is enabled and sends the order.
			sendOrderButton.setText(getString(R.string.send_order));
			sendOrderButton.setTextColor(getResources().getColor(R.color.send_order_enabled_text));
			sendOrderButton.setBackgroundResource(R.drawable.send_order_enabled_background);
			sendOrderButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendOrder();
				}
			});
			minimumAmountError = false;
		}

		// Callers treat false as the go-ahead for the shipping update.
		return minimumAmountError;
	}

	/**
	 * Opens the online card screen with request code 92. For uy no method is preselected;
	 * elsewhere the first credit card, tokenized or token-gateway method is passed, and no screen
	 * opens when none exists.
	 */
	private void openOnlinePayment() {
		try{
			Intent intent = null;

			if (session.returnCountryCode().equals("uy")) {
				intent = new Intent(getApplicationContext(), PaymentMethodOnlineCreditCardManagerActivity.class);               
			}
			else {
				// Stops at the first matching method, so list order, which the restaurant callback
				// sorts, decides which method is preselected.
				for (PaymentMethod paymentMethod : restaurant.getPaymentMethods()) {
					if (paymentMethod.getUiType().equals(getString(R.string.ui_type_credit_card)) || paymentMethod.getUiType().equals(getString(R.string.ui_type_tokenized_card)) || paymentMethod.getUiType().equals(getString(R.string.ui_type_decidir))) {
						intent = new Intent(getApplicationContext(), PaymentMethodOnlineCreditCardManagerActivity.class);
						intent.putExtra("payment_method_online_selected", paymentMethod);
						break;
					}
				}
			}
			if (intent != null) {
				intent.putExtra("extra_session", session);
				intent.putExtra("extra_restaurant", restaurant);
				intent.putExtra("has_only_online_payments", onlyOnlinePayments);
				startActivityForResult(intent, 92);
			}

		} catch (Exception e) {
			// A failure, such as a null payment method list reaching the loop, is printed and no
			// screen opens.
			e.printStackTrace();
		}
	}

	/**
	 * Opens the delivery payment screen with request code 91; onActivityResult updates the label
	 * from the returned session.
	 */
	private void openDeliveryPayment() {
		Intent intent = new Intent(getApplicationContext(), PaymentMethodDeliveryActivity.class);

		intent.putExtra("extra_session", session);
		intent.putExtra("extra_restaurant", restaurant);
		startActivityForResult(intent, 91);
	}

	/**
	 * Sends when validateOrder passes; otherwise counts the attempt and opens the first pending
	 * step.
	 */
	private void sendOrder() {
		// Validates if the order can be sent
		boolean readyToSend = validateOrder();

		if (readyToSend) {
			// Without forceSubmit the recent-orders check runs first, and its callback calls
			// submitOrder.
			if (!forceSubmit) {
				startTracking();
			}
			else {
				submitOrder();
			}
		}
		// Start a pending action
		else {
			// Pending steps are tried in order: pickup phone, online-only payment, payment choice,
			// delivery payment, SMS dialog, identity dialog.
			attemptCount++;

			if (restaurant.isPickUp() && session.getContactPhone().trim().equals("")) {
				showDialog(49);
			}
			else if (session.getPaymentMethod() == null && onlyOnlinePayments) {
				// Open online activity
				openOnlinePayment();
			}
			else if (session.getPaymentMethod() == null && hasDocumentPayment) {         
				// Show dialog
				showDialog(93);
			}
			else if (session.getPaymentMethod() == null) {
				openDeliveryPayment();
			}
			else if (!session.isNoSmsFlowEnabled() && session.isCountryEnableSMS() && session.getUserMobile() != null && session.getUserMobile().length() != 0) {
				// A nonempty mobile in an SMS country reopens the SMS dialog so the number can be
				// corrected.
				showSmsDialog();
			}
			else if (session.getSelectedCountry().identityCardBehaviourEnum != Country.IdentityCardBehaviour.NO || restaurant.isMandatoryIdentityCard()) {
				// The identity dialog is the last resort whenever the country or restaurant asks
				// for the document.
				showDialog(53);
			}
		}
	}

	/**
	 * Checks whether the user recently ordered from this restaurant; the callback shows the
	 * recent-orders dialog or calls submitOrder, and a failed request also calls submitOrder.
	 */
	public void startTracking() {
		lastTaskName = "mTaskGetRecentOrders";
		recentOrdersTask = new GetRecentOrdersTask(this);
		recentOrdersTask.setCallback(recentOrdersCallback);
		recentOrdersTask.execute(restaurant.getId());
	}

	/**
	 * Applies results from the child screens by request code; request 2 is the address screen, 91
	 * delivery payment, 92 online payment and 117 notifications.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A confirmed address brings a new restaurant too, so minimum amount and shipping are
		// checked again before the label is refreshed.
		if (Activity.RESULT_OK == resultCode && 2 == requestCode) {
			session = (Session)intent.getSerializableExtra("extra_session");
			restaurant = (Restaurant)intent.getSerializableExtra("extra_restaurant");
			//Update shipping charge
			if (!checkMinimumAmount() && restaurant.getValidateCoordinatesObject() != null && !restaurant.isPickUp()) {
				if (!restaurant.getShippingAmount().equals(restaurant.getValidateCoordinatesObject().getShippingAmount())) {
					shippingChanged = true;
				} 				
				updateShippingCharge();
			}
			// Update address
			if (session.getAddress() != null) {
				refreshAddressLabel();
			}
			// Flag to notify was edited address
			returnedFromAddresses = true;
		}
		else if (Activity.RESULT_CANCELED == resultCode && 2 == requestCode) {
			// A cancelled address screen still returns a session, but the restaurant is kept.
			session = (Session)intent.getSerializableExtra("extra_session");
			if (session.getAddress() != null) {
				refreshAddressLabel();
			}
			//Flag to notify was edited address
			returnedFromAddresses = true;
		}
		else if (Activity.RESULT_OK == resultCode && 91 == requestCode) {
			// The returned session holds the chosen delivery method; clearing the refresh flag
			// lets submitOrder send with it.
			session = (Session)intent.getSerializableExtra("extra_session");
			if (isPortuguese) {
				setPaymentLabel(session.getPaymentMethod().getDescriptionPT());
			}
			else {
				setPaymentLabel(session.getPaymentMethod().getDescriptionES());
			}
			// Resets the payment-token refresh flag set by payment errors.
			session.setHasToRefreshMPToken(false);
		}
		else if (Activity.RESULT_OK == resultCode && 92 == requestCode) {
			// An online method returns with the generic online label and the refresh flag cleared.
			session = (Session)intent.getSerializableExtra("extra_session");
			setPaymentLabel(getString(R.string.checkout_online_payment_label));
			session.setHasToRefreshMPToken(false);
		}
		else if (Activity.RESULT_OK == resultCode && 117 == requestCode) {
			// Notification changes only refresh the summary row.
			session = (Session)intent.getSerializableExtra("extra_session");
			refreshSmsLabel();
		}
		else if (118 == resultCode) {
			// A result code of 118 from any request opens the delivery payment screen.
			openDeliveryPayment();
		}
		else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Sums each cart product's calculateMenuProductTotal(false); an empty cart gives 0.0.
	 */
	private double calculateCartTotal() {
		// Get cart total price
		double carTotal = 0.0D;
		for (int i = 0; i < session.getCart().getProducts().size(); i++) {
			carTotal += session.getCart().getProducts().get(i).calculateMenuProductTotal(false);
		}

		return carTotal;
	}

	/**
	 * Builds the address row text: unnamed streets show the notes and city in parentheses, and
	 * other addresses show street and door plus the complement when one exists.
	 */
	private void refreshAddressLabel(){
		String address = null;

		// A null street or the unnamed-street string gives, for example, "Near the park (City)"
		// from the notes and city name.
		if((session.getAddress().getStreet() == null || session.getAddress().getStreet().equals(getString(R.string.address_unnamed_street)))) {
			address = session.getAddress().getNotes() + " (" + session.getAddress().getCityName() + ")";
		} else {
			if (session.getAddress().getComplement() != null && (!session.getAddress().getComplement().equals(""))) {
				try {
					// validate complements for Argentina
					if (session.returnCountryCode().equals("ar")) {
						// Argentine complements use "floor|apartment": "3|B" shows the floor label
						// with 3 and "apto. B", "|B" shows only the apartment, and "3" shows only
						// the floor. A complement of "|" alone splits to an empty array and shows
						// street and door only.
						String[] datos = session.getAddress().getComplement().split("\\|");
						if (datos != null && datos.length > 0) {
							if (datos.length > 1) {
								if (datos[0].equals("")) {
									address = session.getAddress().getStreet() + " " + 
											session.getAddress().getDoorNumber() + " - " + " apto. " + datos[1] ;
								} else if (datos[1].equals("")) {
									address = session.getAddress().getStreet() + " " + 
											session.getAddress().getDoorNumber() + " - " + getString(R.string.address_floor_label) +" " + datos[0];
								} else {
									address = session.getAddress().getStreet() + " " + 
											session.getAddress().getDoorNumber() + " - " + getString(R.string.address_floor_label) +" " + datos[0]+ " apto. " + datos[1];
								}
							} else {
								address = session.getAddress().getStreet() + " " + 
										session.getAddress().getDoorNumber() + " - " + getString(R.string.address_floor_label) +" " + datos[0];
							}
						} else {
							address = session.getAddress().getStreet() + " " + 
									session.getAddress().getDoorNumber();
						}	
					} else {
						// Other countries append the complement as it is after a dash.
						address = session.getAddress().getStreet() + " " + 
								session.getAddress().getDoorNumber() + " - " + session.getAddress().getComplement();
					}					
				} catch (Exception e) {
					// An exception leaves address null before the row is written.
					e.printStackTrace();
				}
			} else {
				address = session.getAddress().getStreet() + " " + 
						session.getAddress().getDoorNumber();
			}
		}

		SpannableString spannableString = SpannableBuilder.buildTwoLineSpannable(this, this.getString(R.string.checkout_address_label), address, primarySpan, tertiarySpan, R.style.checkout_value_text);
		addressButton.setText(spannableString, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Builds the notifications summary as a comma list: the default text, push when the user
	 * receives push confirmations, and the SMS option when the country enables SMS and the choice
	 * is not ASK.
	 */
	private void refreshSmsLabel() {
		String notificationsText = getString(R.string.notifications_default);

		if (session.isUserReceivesPushOrderConfirmation()) {
			notificationsText += ", " + getString(R.string.notifications_push);
		}
		if (session.isCountryEnableSMS() && session.getUserOrderNotificationSMS() != null && 
				!session.getUserOrderNotificationSMS().equals(User.NotificationSmsType.ASK)) {
			// The options array is read one slot below the enum position, so the constant at
			// position 2 of values() shows array entry 1.
			notificationsText += ", " + getResources().getStringArray(R.array.notification_sms_options)[notificationSmsIndex(session.getUserOrderNotificationSMS()) - 1];
		}

		// Only MOBILE and ALWAYS count as SMS being on for the trackers.
		if (session.getUserOrderNotificationSMS() != null &&
				(session.getUserOrderNotificationSMS() ==
				User.NotificationSmsType.MOBILE ||
				session.getUserOrderNotificationSMS() ==
				User.NotificationSmsType.ALWAYS)) {
			smsNotificationEnabled = true;
		}
		else {
			smsNotificationEnabled = false;
		}

		// A 60-character summary with a limit of 52 shows its first 52 characters followed by
		// "...".
		String modifiedText = notificationsText.length() > maxNotificationLength ? 
				notificationsText.substring(0, maxNotificationLength) + "..." : notificationsText; 

		SpannableString spannableString = SpannableBuilder.buildLabeledTwoLineSpannable(this, this.getString(R.string.checkout_notifications_label), modifiedText, primarySpan, tertiarySpan, R.style.checkout_value_text);
		smsButton.setText(spannableString, TextView.BufferType.SPANNABLE);
	}

	public void onSendOrderClick(View view) {
		sendOrder();
	}

	/**
	 * Checks the order in a fixed sequence and stops at the first failure. Only a missing address
	 * and the cash amount rules open a message here; other failures return false quietly, and
	 * sendOrder opens the matching step.
	 */
	private boolean validateOrder() {
		// Verify address
		if (session.getAddress() == null && !restaurant.isPickUp()) {
			dialogMessage = getString(R.string.checkout_missing_address);
			showDialog(60);
			return false;
		}
		// Verify taking away contact phone
		else if (restaurant.isPickUp() && session.getContactPhone().trim().equals("")) {
			// A pickup order needs a contact phone that is not blank after trimming.
			return false;
		}
		// Verify payment
		else if (session.getPaymentMethod() == null) {
			return false;
		}
		// Verify paying amount
		else {
			// The total is parsed like in onCreate: prefix removed and comma turned into a dot.
			String totalString = session.getTotal();
			totalString = totalString.replace(currencyPrefix, "").replace(",", ".");
			// Verify mandatory payment amount
			if (mandatoryPaymentAmount && session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_cash)) && session.getPaymentMethod().getNotes().equals("") && session.getPaymentMethod().getAmount() < Double.valueOf(totalString)) {
				dialogMessage = getString(R.string.checkout_mandatory_payment_amount);
				showDialog(60);
				return false;
			}
			// Validate current amount versus total
			else if (session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_cash)) && session.getPaymentMethod().getAmount() > 0 && session.getPaymentMethod().getAmount() < Double.valueOf(totalString)) {
				// A cash amount above zero but below the total is rejected; for example 200
				// against 250.
				dialogMessage = getString(R.string.checkout_insufficient_payment_amount);
				showDialog(60);
				return false;
			}
			// Validate Brasil identity card
			else if (session.returnCountryCode().equals("br") && 
					session.getUserUserIdentityCard() != null && 
					!session.getUserUserIdentityCard().equals("") && 
					!DocumentValidator.isValidDocument(session.getUserUserIdentityCard())) {
				// A Brazilian document that is stored but invalid blocks sending.
				return false;
			}
			// Verify mandatory identity card
			else if ((session.getSelectedCountry().identityCardBehaviourEnum == Country.IdentityCardBehaviour.MANDATORY || restaurant.isMandatoryIdentityCard())) {
				// Validate Colombia identity card
				if (session.returnCountryCode().equals("co")) {
					// Verify user has identity card
					if (session.getUserUserIdentityCard() == null || session.getUserUserIdentityCard().equals("") || (session.getUserUserIdentityCard().length() < 8) || (session.getUserUserIdentityCard().length() > 10)) {
						// Colombian documents must be 8 to 10 characters long, so 7 fails and 10
						// passes.
						return false;
					}
				}
				// Verify user has identity card
				else if (session.getUserUserIdentityCard() == null || session.getUserUserIdentityCard().equals("")) {
					// Other countries only need a nonempty document when it is mandatory.
					return false;
				}
			}
			// Validate mobile if needed
			if (!session.isNoSmsFlowEnabled() && session.isCountryEnableSMS() && session.getUserMobile() != null && session.getUserMobile().length() != 0) {
				// The mobile is checked only in the SMS flow when one was entered, and anything
				// but "OK" blocks sending.
				String wrongMobileResult = MobileValidator.validate(session.getUserMobile(), session.returnCountryCode());

				if (!wrongMobileResult.equals("OK")) {
					return false;
				}
			}
		}

		// Reached only when every check above passed.
		return true;
	}

	/**
	 * Starts the card-token request: buildOrder runs first with the token flag because the payload
	 * below reads orderData, and the flag leaves out the gateway fields that are not known yet.
	 */
	private void startDecidirToken() {
		// build order to send to BE
		buildOrder(session.getAddress(), true);
		// start Decidir token task.
		decidirTokenTask = new GetDecidirTokenTask(this, JSONClient.DialogType.NORMAL);		
		decidirTokenTask.setCallback(decidirTokenCallback);
		decidirTokenTask.execute(buildDecidirTokenDT());
	}

	/**
	 * Copies amounts from orderData and card, restaurant and location data from the session into
	 * the token request. For pickup the address is empty and the contact phone is used; for
	 * delivery the street and door number and the address phone are used.
	 */
	private GetDecidirTokenDT buildDecidirTokenDT() {
		GetDecidirTokenDT data = new GetDecidirTokenDT();

		CreditCard creditCard = session.getCreditCard();

		// The card type falls back to the locally detected type when none is set.
		String cardType = creditCard.getCardType() != null ? 
				creditCard.getCardType() : 
					creditCard.getCardTypeLocal();

				data.setAmount(orderData.paymentAmount);
				data.setCardType(cardType);
				data.setRestaurantId(restaurant.getId());
				String address = "";
				String phone = "";

				if(orderData.pickup){
					address = "";
					phone = session.getContactPhone();
				}else{
					address = session.getAddress().getStreet() + " " + 
							session.getAddress().getDoorNumber();
					phone = session.getAddress().getPhone();
				}

				// The order lines come from the cart, one per product.
				data.setOrderDetails(buildKondutoLines());
				data.setShippingAmount(orderData.shippingAmount);
				data.setCountryId(session.getSelectedCountry().getId());
				data.setCountry(session.getSelectedCountry().getCode());
				data.setCity(session.getSelectedCity().getName());
				data.setAddressDescription(address);
				data.setAddressPhone(phone);
				data.setRestaurantName(restaurant.getName());
				// Only the card suffix, expiration and holder are sent with this request.
				data.setCreditCardNumber(creditCard.getSuffix());
				data.setExpiration(creditCard.getExpiration());
				data.setHolderName(creditCard.getHolderName());
				data.setKondutoId("");

				return data;
	}

	/**
	 * Makes one line per cart product with its name, id, unit price and count; product options are
	 * not included.
	 */
	private List<KondutoOrderLineDT> buildKondutoLines() {
		List<KondutoOrderLineDT> list = new ArrayList<KondutoOrderLineDT>();

		for (MenuProduct mp : session.getCart().getProducts()) {

			KondutoProductDT product = new KondutoProductDT();
			product.setName(mp.getName());
			product.setId(mp.getId());
			product.setPrice(mp.getPrice());

			KondutoOrderLineDT line = new KondutoOrderLineDT();
			line.setProduct(product);
			line.setQuantity(mp.getCount());

			list.add(line);
		}

		return list;
	}

	/**
	 * Stored-card path: a valid request asks for the public answer key, whose callback stores the
	 * result and registers the order; an invalid one hides the progress and shows dialog 59.
	 */
	private void showDecidirRebuy(GetDecidirTokenResult result, CreditCard creditCard) {
		DecidirRebuy decidirRebuy = buildDecidirRebuy(result, creditCard);
		if (decidirRebuy.isValid()) {
			decidirRebuy.getPublicAnswerKey();
		}
		else {
			hideProgress();
			showErrorDialog();
		}
	}

	/**
	 * New-card path with the same outcome as the stored-card path, but built from the full card
	 * data.
	 */
	private void showDecidirBuy(GetDecidirTokenResult result, CreditCard creditCard) {
		DecidirBuy decidirBuy = buildDecidirBuy(result, creditCard);
		if (decidirBuy.isValid()) {
			decidirBuy.getPublicAnswerKey();
		}
		else {
			hideProgress();
			showErrorDialog();
		}
	}

	/**
	 * Fills the object from getInstance with the token result, the stored card's provider id, the
	 * security code and the user's email, and attaches the answer callback.
	 */
	private DecidirRebuy buildDecidirRebuy(GetDecidirTokenResult result, CreditCard creditCard) {
		DecidirRebuy dr = DecidirRebuy.getInstance();

		dr.setPublicKeyRequest(result.getPublicKey());
		dr.setOperationId(result.getOperationId());
		dr.setFraudCheckId(result.getFraudCheckId());
		dr.setCardToken(creditCard.getProviderCardId());
		dr.setSecurityCode(creditCard.getSecurityCode());
		dr.setEmail(session.getUserEmail());		
		dr.setPublicAnswerKeyCallback(decidirAnswerCallback);

		return dr;
	}

	/**
	 * Fills the new-card object from the token result and the full card data.
	 */
	private DecidirBuy buildDecidirBuy(GetDecidirTokenResult result, CreditCard creditCard) {
		DecidirBuy db = DecidirBuy.getInstance();

		db.setPublicKeyRequest(result.getPublicKey());
		db.setOperationId(result.getOperationId());
		db.setFraudCheckId(result.getFraudCheckId());
		// Spaces are removed from the card number, so "4111 1111" becomes "41111111".
		db.setCardNumber(creditCard.getCardNumber().replace(" ",""));
		db.setExpirationMonth(creditCard.getExpirationMonth());
        
		String expDate = creditCard.getExpirationYear();
		// Keeps the last two characters of the year, so "2027" becomes "27"; the year string needs
		// at least two characters.
		db.setExpirationYear(expDate.substring(expDate.length()-2, expDate.length()));
		db.setSecurityCode(creditCard.getSecurityCode());
		db.setEmail(session.getUserEmail());
		db.setName(creditCard.getHolderName());
		db.setPublicAnswerKeyCallback(decidirAnswerCallback);

		return db;
	}

	/**
	 * Builds and posts the final order. lastTaskName is set first so onTrackingFinished can rerun
	 * this after initApplication.
	 */
	@SuppressLint("SimpleDateFormat")
	private void registerOrder() {
		lastTaskName = "mTaskRegisterOrder";
		if (AppPreferences.hasToInitialize(getApplicationContext())) {
			initApplication();
		}
		else {
			// Avoids opening a second progress dialog when the token or tracking step already
			// shows one.
			if (progressDialog == null || !progressDialog.isShowing()) {
				showProgress();
			}

			registerOrderTask = new RegisterOrderTask(this, JSONClient.DialogType.NONE);
			registerOrderTask.setCallback(registerOrderCallback);
			// Built without the token flag, so gateway results already stored in the session go
			// into the order data.
			buildOrder(session.getAddress(), false);
			UserDT userDT = buildUserDT();
			registerOrderTask.execute(orderData, userDT);
			AppPreferences.getRepeatedOrderId(getApplicationContext());
		}
	}

	/**
	 * Assembles orderData from the session, restaurant and cart: discounts and their notes,
	 * shipping, payment amount, pickup or address, line details, device information, tracking
	 * data, card data and stamps. Side effects: it writes the shipping amount into the session,
	 * can set hasDeliveryDate, consumes changeEmail, and sorts the restaurant's shipping ranges in
	 * place.
	 */
	private void buildOrder(Address address, boolean decidirFlow) {
		orderData = new OrderDT();
		orderData.clientGuid = AppPreferences.getClientGuid(this);
		orderData.application = "ANDROID";
		orderData.notes = session.getOrderNotes();
		orderData.pickup = false;
		
		// A repeated order id is copied only when preferences hold a nonzero one.
		if (!(AppPreferences.getRepeatedOrderId(getApplicationContext()) == 0)) {
			orderData.repeatedOrderId = AppPreferences.getRepeatedOrderId(getApplicationContext());
		}		

		AmountHolder ah = new AmountHolder();

		// Starts from the cart's subtotal and total; discounts and stamps below can change
		// totalAmount.
		orderData.amountNoDiscount = session.getCart().getAmountSubTotal();
		orderData.totalAmount = session.getCart().getAmountTotal();
		
		
		// The restaurant discount is truncated to an int, so 12.7 becomes 12.
		orderData.discount = restaurant.getDiscount() == null ? 0 : restaurant.getDiscount().intValue();
		// Promotions for a specific restaurant chain
		if (restaurant.getName().contains("PizzaPizza ")){
			
			// For names containing the chain string checked above, the two promotion discounts are
			// added; for example 10 for happy hour and 5.5 for 2x1 make 15.5.
			double discountHappyHour = PromotionCalculator.getInstance().happyHourDiscount(session.getCart().getProducts());
			double discount2x1 = PromotionCalculator.getInstance().calculate2x1Discount(session.getCart().getProducts());
			
			double discount = discountHappyHour + discount2x1;
					
			if (discount > 0) {
				orderData.discountType = "VALUE";
				// The discount field keeps the truncated 15 while the total drops by the full
				// 15.5.
				orderData.discount = (int) discount;
				orderData.totalAmount = session.getCart().getAmountTotal() - discount;
				String notas2X1 = "";
				
				boolean mustAppend = false;
				
				// The notes list "2x1", "Happy Hour", or "2x1, Happy Hour" when both apply.
				if (PromotionCalculator.getInstance().hasPickupPromo(restaurant.isPickUp(), session.getCart().getProducts())) {
					notas2X1 =  notas2X1 + "2x1" ;
					mustAppend = true;
				}	
				if (PromotionCalculator.getInstance().hasHappyHour(session.getCart().getProducts())) {
					if (mustAppend) {						
						notas2X1 = notas2X1 + ", Happy Hour";
					} else {
						notas2X1 = notas2X1 + "Happy Hour";
					}
				}
								
				
				orderData.discountNotes = getString(R.string.promotion_discount_notes) + " " + notas2X1;				
			}		
		}
		else if (restaurant.getFirstOrderDiscount() > 0) {
			// First-order discounts only set the notes text, by country.
			if (session.returnCountryCode().equals("br")) {
				orderData.discountNotes = getString(R.string.first_order_discount_br);
			}
			else {
				orderData.discountNotes = getString(R.string.first_order_discount);
			}
		}

		else if (orderData.discount != 0) {
			// Day discounts name the weekday of the restaurant date; if parsing fails the default
			// label stays in the notes.
			String currentDay = "Sin día";
			try {
				DateFormat formatter;
				formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

				Date date = formatter.parse(restaurant.getRestoDate());        
				// "EEEE" gives the weekday in the device's default locale, which translateWeekday
				// then adapts to the country.
				currentDay = new SimpleDateFormat("EEEE").format(date);
				currentDay = translateWeekday(currentDay);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (session.returnCountryCode().equals("br")) {
				orderData.discountNotes = getString(R.string.day_discount_br) + " " + currentDay;
			}
			else {
				orderData.discountNotes = getString(R.string.day_discount) + " " + currentDay;
			}
		}
		
		// Records whether delivery shipping was set, so the max-shipping rule and the payment
		// amount include it.
		boolean shippingCharge = false;

		if (!restaurant.isPickUp()) {
			// Ranges are sorted, then the first range with from ≤ total < to wins, and a range
			// whose to is 0 matches any total; a percentage range of 10% with a total of 300 gives
			// 30.
			if(restaurant.getShippingAmountRanges() != null && restaurant.getShippingAmountRanges().size() > 0){
				Collections.sort(restaurant.getShippingAmountRanges());
				for(ShippingAmountRange shippingAmountRange : restaurant.getShippingAmountRanges()){
					if((shippingAmountRange.getFrom() <= orderData.totalAmount && shippingAmountRange.getTo() > orderData.totalAmount) || shippingAmountRange.getTo() == 0){
						if(shippingAmountRange.isPercentage())
							orderData.shippingAmount = (shippingAmountRange.getShippingAmount() / 100) * orderData.totalAmount;
						else
							orderData.shippingAmount = shippingAmountRange.getShippingAmount();
						break;
					}
					else
						orderData.shippingAmount = 0.0D;
				}
				// Set even when no range matched and shipping ended as 0.
				shippingCharge = true;
			}
			else if (restaurant.isRestaurantShippingAmountIsPerecentage()) {

				// The restaurant's shipping amount is read as a percent in this branch.
				orderData.shippingAmount = (orderData.amountNoDiscount - ah.getAmount()) * (restaurant.getShippingAmount() / 100);
				shippingCharge = true;
			}
			else {
				// Otherwise the restaurant's fixed shipping is used as it is.
				orderData.shippingAmount = restaurant.getShippingAmount();
				shippingCharge = true;
			}
		}
		else {
			// Pickup orders carry no shipping.
			orderData.shippingAmount = 0.0D;
		}
		// Verify maximum amount
		if (shippingCharge && restaurant.getMaxShippingAmount() != null && (orderData.totalAmount >= restaurant.getMaxShippingAmount()) && restaurant.getMaxShippingAmount() > 0) {
			// Shipping becomes free once the total reaches a positive maximum; a maximum of 1000
			// with a total of 1200 gives 0.
			Log.i(logTag, "Order total amount: " + orderData.totalAmount);
			Log.i(logTag, "Restaurant max shipping amount: " + restaurant.getMaxShippingAmount());
			orderData.shippingAmount = 0.0D;
		}

		// Saved before stamps can zero the shipping, so trackAcquisition can tell how much
		// shipping stamps removed.
		orderData.shippingAmountNoDiscount = orderData.shippingAmount;
		// The session keeps the shipping amount as a plain double string.
		session.setShippingAmount(String.valueOf(orderData.shippingAmount));

		// Cash with an amount of 0 means paying exactly: a total of 250 plus shipping of 30 gives
		// 280. A nonzero amount, such as 300, is sent as the amount tendered.
		if (session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_cash))) {
			if (session.getPaymentMethod().getAmount().equals(0D)) {
				if (shippingCharge) {
					orderData.paymentAmount = orderData.totalAmount + orderData.shippingAmount;
				}
				else {
					orderData.paymentAmount = orderData.totalAmount;
				}
			}
			else {
				orderData.paymentAmount = session.getPaymentMethod().getAmount();
			}
			orderData.paymentNotes = session.getPaymentMethod().getNotes();
		}
		else {
			// Non-cash methods always pay the total plus any shipping.
			orderData.paymentNotes = session.getPaymentMethod().getNotes();

			if (shippingCharge) {
				orderData.paymentAmount = orderData.totalAmount + orderData.shippingAmount;
			}
			else {
				orderData.paymentAmount = orderData.totalAmount;
			}
		}

		orderData.paymentMethod = session.getPaymentMethod().getId();

		if (!restaurant.isPickUp()) {
			// Delivery orders send the id of the address passed in, so that address has to be
			// non-null here.
			orderData.address = address.getId();
		}
		else {
			// Pickup orders send the contact phone instead of an address.
			orderData.pickup = true;
			orderData.addressPhone = session.getContactPhone();
		}
		if (!restaurant.getDeliveryCompleteDate().equals("")) {
			// A nonempty delivery date is copied into the order and sets hasDeliveryDate for the
			// trackers.
			hasDeliveryDate = true;
			orderData.deliveryDate = restaurant.getDeliveryCompleteDate();
		}

		orderData.restaurant = restaurant.getId();
		orderData.details = new ArrayList<OrderDetailDT>();
		ArrayList<MenuProduct> products = session.getCart().getProducts();

		// Add products from session to OrderDetail list
		for (int i = 0; i < products.size(); i++) {
			// One detail per cart product with its id, notes, count, unit price and computed
			// subtotal.
			OrderDetailDT orderDetail = new OrderDetailDT();

			orderDetail.product = products.get(i).getId();
			orderDetail.notes = products.get(i).getNotes();
			orderDetail.quantity = products.get(i).getCount();
			orderDetail.unitPrice = products.get(i).getPrice();
			orderDetail.subtotal = products.get(i).calculateMenuProductTotal(false);
			orderDetail.options = new ArrayList<OrderDetailProductOptionDT>();

			// Each option group becomes an entry whose chosen items all carry an amount of 0.
			for (int j = 0; j < products.get(i).getOptions().size(); j++) {
				OrderDetailProductOptionDT option  = new OrderDetailProductOptionDT();
				option.setProductOptionGroup(products.get(i).getOptions().get(j).getId());
				option.setQuantity(products.get(i).getOptions().get(j).getQuantity());

				option.setOptions(new ArrayList<MenuProductOptionDetailDT>());

				// The selected-details list is used when present; otherwise the details flagged as
				// selected are collected.
				if (products.get(i).getOptions().get(j).getSelectedDetails() != null) {
					for (int k = 0; k < products.get(i).getOptions().get(j).getSelectedDetails().size(); k++) {
						MenuProductOptionDetailDT menuProductOptionDetail = new MenuProductOptionDetailDT();
						menuProductOptionDetail.setProductOption(products.get(i).getOptions().get(j).getSelectedDetails().get(k).getId());
						menuProductOptionDetail.setAmount(0D);
						option.getOptions().add(menuProductOptionDetail);
					}
					orderDetail.options.add(option);
				}
				else {
					for (int k = 0; k < products.get(i).getOptions().get(j).getDetails().size(); k++) {
						if (products.get(i).getOptions().get(j).getDetails().get(k).isSelected()) {
							MenuProductOptionDetailDT menuProductOptionDetail = new MenuProductOptionDetailDT();
							menuProductOptionDetail.setAmount(0D);
							menuProductOptionDetail.setProductOption(products.get(i).getOptions().get(j).getDetails().get(k).getId());
							option.getOptions().add(menuProductOptionDetail);
						}        				
					}
					orderDetail.options.add(option);
				}
			}
			orderData.details.add(orderDetail);
		}

		String deviceInfo = "";

		try {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String versionNumber = Build.VERSION.RELEASE; // major.minor.revision
			String versionName = appVersionName;
			String deviceId = AppPreferences.getDeviceId(getApplicationContext());
			// Pipe-separated device information: manufacturer, model, OS release, app version name
			// and device id.
			deviceInfo = manufacturer + "|" + model + "|" + versionNumber + "|" + versionName + "|" + deviceId;
		} catch (Exception e1) {
			e1.printStackTrace();
		}		

		orderData.applicationVersion = deviceInfo;

		// Add raw and parsed tracking objects to OrderData object
		DataDT orderDataData = new DataDT();
		// Attaches the stored raw and parsed tracking values, click id and click date from
		// preferences.
		orderDataData.rawTracking = AppPreferences.getRawTracking(getApplicationContext());
		orderDataData.gclid = AppPreferences.getGclid(getApplicationContext());        
		orderDataData.clickDate = AppPreferences.getClickDate(getApplicationContext());
		orderDataData.parsedTracking = AppPreferences.getTrackingResult(getApplicationContext()).returnTrackingString();
		// Card data depends on the method type: a token and type for tokenized cards, a card id
		// for stored or linked cards, full or partial card data for credit cards, and the gateway
		// results for the token-gateway type.
		if (session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_tokenized_card))) {
			orderDataData.cardToken = session.getUserCreditCardToken();
			orderDataData.cardType = session.getUserCreditCardType();
		}
		else if (session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_stored_card)) || session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_linked_card))) {
			orderDataData.creditCard = session.getPaymentMethod().getCardId();
		}
		else if (session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_credit_card))) {
			// A credit card without an id sends its number, type, month, year, holder and trimmed
			// code; the month and year strings have to parse as integers.
			if (session.getCreditCard() != null && session.getCreditCard().getId() == null) {           
				orderDataData.cardType = session.getCreditCard().getCardTypeLocal();
				orderDataData.cardNumber = session.getCreditCard().getCardNumber();
				orderDataData.expirationMonth = Integer.parseInt(session.getCreditCard().getExpirationMonth());
				orderDataData.expirationYear = Integer.parseInt(session.getCreditCard().getExpirationYearForAPI());
				orderDataData.holderName = session.getCreditCard().getHolderName();
				orderDataData.securityCode = session.getCreditCard().getSecurityCode().trim();
			}
			else if (session.getCreditCard() != null && session.getCreditCard().getId() != null) {
				// A credit card with an id sends only the id and the trimmed security code.
				orderDataData.creditCard = session.getCreditCard().getId();
				orderDataData.securityCode = session.getCreditCard().getSecurityCode().trim();
			}
		}
		else if (session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_decidir)) && !decidirFlow) {
			// Outside the token flow the gateway operation id, fraud check id and public answer
			// key stored by the answer callback are sent; the operation id string has to parse as
			// a long.
			orderDataData.decidirOperationId = Long.valueOf(session.getDecidirOperationId());
			orderDataData.fraudCheckId = session.getFraudCheckId();
			orderDataData.decidirPublicKey = session.getDecidirPublicAnswerKey();
			orderDataData.cardType = session.getCreditCard().getCardType() != null ? 
					session.getCreditCard().getCardType() : 
						session.getCreditCard().getCardTypeLocal();
		}

		if (changeEmail) {
			// Sent once and cleared, so only the resend after INVALID_COUNTRY carries it.
			orderDataData.changeEmail = true;        	
			changeEmail = false;
		}
		
		// Assign Stamps
		if (restaurant.getStamps() != null && (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded() || restaurant.getStamps().getState().equals("ABANDONED"))) {
			// An abandoned reward with no average left is skipped, as in updateStamps.
			if (restaurant.getStamps().getState().equals("ABANDONED") && restaurant.getStamps().getAverage() <= 0) {
				Log.v("Stamps", "Resto abandoned Stamps, and user already consumed it");
			} else {
				// Stamps orders carry no shipping and pay exactly the total left after the reward.
				orderDataData.consumesStamps = true;
				orderData.shippingAmount = 0.0;
				// A subtotal of 300 with an average of 100 sends a discount of 100 and takes the
				// total from the session total string.
				if (session.getSubtotal() >= restaurant.getStamps().getAverage()) {
					orderData.stampsDiscount = restaurant.getStamps().getAverage();
					orderData.totalAmount = Double.parseDouble(session.getTotal().replace(session.getCurrencySymbol(), "").replace(",", "."));
				} else {
					// A subtotal of 80 below the average of 100 makes the order free, with the
					// whole 80 as the stamps discount.
					orderData.totalAmount = 0.0;
					orderData.stampsDiscount = session.getSubtotal();
				}
				orderData.paymentAmount = orderData.totalAmount;
			}
		}

		// The tracking and card data object is attached last, after all its fields are set.
		orderData.data = orderDataData;
	}

	/**
	 * Builds the user data sent with the order: the mobile and SMS flag only outside the no-SMS
	 * flow, and the identity card whenever the session has one.
	 */
	private UserDT buildUserDT() {
		UserDT userData = new UserDT();

		// In the no-SMS flow the mobile and SMS fields are left unset.
		if (!session.isNoSmsFlowEnabled()) {
			if (session.isCountryEnableSMS()) {
				Log.i(logTag, "Country has SMS enabled");
				if ( session.getUserMobile() != null && !session.getUserMobile().equals("")) {
					userData.mobile = session.getUserMobile();
					userData.receivesSMS = true;
				}
				else {
					userData.mobile = "";
					userData.receivesSMS = false;
				}
			}
			else {
				Log.i(logTag, "Country has NOT SMS enabled");
				userData.mobile = "";
				userData.receivesSMS = false;
			}
		}

		// A null document is not copied; a cleared one is sent as an empty string.
		if (session.getUserUserIdentityCard() != null) {
			userData.identityCard = session.getUserUserIdentityCard();
		}

		return userData;
	}

	/**
	 * Sends a conversion event through the inherited pendingTask: type "acquisition" for a first
	 * order and "reorder" otherwise, with the order id as text and an empty label.
	 */
	private void trackAcquisition(boolean isFirstOrder, Long newOrderID ) {
		String type = "reorder";

		if (isFirstOrder) {
			type = "acquisition";
		}

		// The tracked value leaves out shipping and is converted with the country rate. Shipping
		// is subtracted only when stamps folded it into the total; for example, (500 − 50) × 0.25
		// gives 112, after truncation to a long.
		long value = (long) ((orderData.totalAmount - (orderData.shippingAmountNoDiscount - orderData.shippingAmount)) * session.getSelectedCountry().getCurrencyRate()) ;
		String label = "";
		// A null order id becomes the text "null".
		String id = String.valueOf(newOrderID);

		try {
			// Failures while sending are printed and do not stop the success flow.
			pendingTask.sendEvent(type, label, id, value, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the success screen with the session, restaurant and poll flag; this activity is not
	 * finished here.
	 */
	private void goToSuccess() {
		boolean userReceiveSms = false;

		try {
			// Numbered markers record how far this method got for the breadcrumb log.
			trackingLog += "14>";
			RestaurantInfoFragment.resetReminder();
			RestaurantMenuFragment.cancelToasts();

			// The SMS flag passed on is true only when a nonempty mobile is stored.
			if ( session.getUserMobile() != null && !session.getUserMobile().equals("")) {
				userReceiveSms = true;
			}
			else {
				userReceiveSms = false;
			}   
			
			trackingLog += "15>";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		trackingLog += "16>";

		Intent intent = new Intent(this, CheckOutSuccessfulActivity.class);
        session.setUserReceiveSMS(userReceiveSms);
		trackingLog += "17>";
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_restaurant", restaurant);
		intent.putExtra("has_to_show_poll", showPoll);
		trackingLog += "18>";
		CheckOutActivity.this.startActivity(intent);	
	}

	/**
	 * Removes the managed dialogs so a recreated activity does not restore them, then saves the
	 * session, restaurant, shipping flag and the current time for the timeout check.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		removeDialog(93);
		removeDialog(60);
		removeDialog(49);
		removeDialog(81);
		removeDialog(79);
		removeDialog(80);
		removeDialog(94);
		removeDialog(106);

		// The timeout clock restarts at save time, and onCreate compares the restored value with
		// the time of recreation.
		Calendar now = Calendar.getInstance();
		outState.putSerializable("calendar_timeout", now);
		calendar = now;

		outState.putSerializable("extra_session", session);
		outState.putSerializable("extra_restaurant", restaurant);
		outState.putBoolean("has_to_refresh_shipping", shippingChanged);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs the tracking task before registering. lastTaskName is set first so onTrackingFinished
	 * can rerun this after initApplication; the callback saves the tracking result and calls
	 * registerOrder.
	 */
	private void startTracking2() {
		lastTaskName = "mTrackingTask";
		if (AppPreferences.hasToInitialize(getApplicationContext())) {
			initApplication();
		}
		else {
			showProgress();

			trackingTask2 = new TrackingTask(this, session, JSONClient.DialogType.NONE);
			trackingTask2.setCallback(trackingCallback2);
			trackingTask2.execute();
		}
	}
	
	/**
	 * Callback for the payment-method reload started by requestPaymentMethods.
	 */
	private ServiceTaskCallback<GetRestaurantByIDResult> restaurantCallback = new ServiceTaskCallback<GetRestaurantByIDResult>() {
		@Override
		public void onSuccess(GetRestaurantByIDResult result) {
			handleRestaurantResult(result);
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}

		@Override
		public void onFail() {
			try {
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A response code of 0 is only logged; any other result refreshes the payment methods,
		// identity and address confirmation flags, phone and link on the current restaurant.
		public void handleRestaurantResult(GetRestaurantByIDResult result) {				
			if (result != null && result.responseCode == 0) {
				logEvent("GetPaymentMethods", "");
			}

			// Update payment methods and restaurant data
			else {
				// Methods are sorted before they are stored, so later loops see them in sorted
				// order.
				Collections.sort(result.getRestaurant().getPaymentMethods());

				restaurant.setMandatoryIdentityCard(result.getRestaurant().isMandatoryIdentityCard());
				restaurant.setMandatoryAddressConfirmation(result.getRestaurant().getMandatoryAddressConfirmation());
				restaurant.setPaymentMethods(result.getRestaurant().getPaymentMethods());
				restaurant.setPhone(result.getRestaurant().getPhone());
				// Runs after the methods are stored so a free stamps order can pick a cash method.
				updateStamps();

				if (result.getRestaurant().getRestaurantLink() != null) {
					restaurant.setRestaurantLink(result.getRestaurant().getRestaurantLink());
				}

				// With exactly one method the row shows the single-method label, whatever that
				// method's type.
				if (restaurant.getPaymentMethods() != null && restaurant.getPaymentMethods().size() == 1) {
					// only one payment method
					SpannableString spannableString = SpannableBuilder.buildTwoLineSpannable(getApplicationContext(), CheckOutActivity.this.getString(R.string.checkout_payment_method), CheckOutActivity.this.getString(R.string.checkout_payment_single_method), primarySpan, tertiarySpan, R.style.checkout_value_text);
					paymentMethodButton.setText(spannableString, TextView.BufferType.SPANNABLE);
				}				
			}
		}
	};

	/**
	 * Reuses the existing progress dialog or creates one, shows it non-cancelable, then swaps in
	 * the custom layout and tints the spinner.
	 */
	public void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this, R.style.progress_dialog_theme);
		}
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// The layout is replaced after show() because showing the dialog runs its own layout setup
		// first.
		progressDialog.setContentView(R.layout.progress_dialog);

		ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progress_bar);
		progressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.progress_color), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Nulls the field after dismissing so the next showProgress builds a new dialog.
	 */
	public void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			progressDialog = null;
		}
	}

	/**
	 * Opens the notifications screen with request code 117.
	 */
	public void openUserNotifications() {
		Intent intent = new Intent(this, UserNotificationsActivity.class);

		// The session total is overwritten with the label text, including the currency symbol,
		// before it is passed on.
		session.setTotal(totalView.getText().toString());        	
		intent.putExtra("extra_session", session);
		intent.putExtra("extra_restaurant", restaurant);

		CheckOutActivity.this.startActivityForResult(intent, 117);
	}

	/**
	 * Maps weekday names between Spanish and Portuguese from the device language and country;
	 * despite the parameter name, it expects the locale names produced in buildOrder. Any other
	 * combination returns the input unchanged.
	 */
	private String translateWeekday(String englishDay) {
		String deviceLanguage = getResources().getConfiguration().locale.getLanguage();
		String finalDay = englishDay;

		// A Spanish device with a Brazilian session turns Spanish names into Portuguese; "martes"
		// becomes "terça-feira".
		if (deviceLanguage.equals("es")) {
			if (session.returnCountryCode().equals("br")) {
				if (englishDay.equals("lunes")) {
					finalDay = "segunda-feira";
				}
				else if (englishDay.equals("martes")) {
					finalDay = "terça-feira";
				}
				else if (englishDay.equals("miércoles")) {
					finalDay = "quarta-feira";
				}
				else if (englishDay.equals("jueves")) {
					finalDay = "quinta-feira";
				}
				else if (englishDay.equals("viernes")) {
					finalDay = "sexta-feira";
				}
				else if (englishDay.equals("sábado")) {
					finalDay = "sábado";
				}
				else if (englishDay.equals("domingo")) {
					finalDay = "domingo";
				}
			}
		}
		else if (deviceLanguage.equals("pt")) {
			// A Portuguese device with a non-Brazilian session turns Portuguese names into
			// Spanish; "sexta-feira" becomes "viernes".
			if (!session.returnCountryCode().equals("br")) {
				if (englishDay.equals("segunda-feira")) {
					finalDay = "lunes";
				}
				else if (englishDay.equals("terça-feira")) {
					finalDay = "martes";
				}
				else if (englishDay.equals("quarta-feira")) {
					finalDay = "miércoles";
				}
				else if (englishDay.equals("quinta-feira")) {
					finalDay = "jueves";
				}
				else if (englishDay.equals("sexta-feira")) {
					finalDay = "viernes";
				}
				else if (englishDay.equals("sábado")) {
					finalDay = "sábado";
				}
				else if (englishDay.equals("domingo")) {
					finalDay = "domingo";
				}
			}            
		}
		return finalDay;
	}    
	
	
	/**
	 * Returns the position of the type in values(), or -1 when no constant matches, which includes
	 * a null argument.
	 */
	private int notificationSmsIndex(User.NotificationSmsType notificationSmsType) {
        int toReturn = -1;
        for (int i = 0; i < User.NotificationSmsType.values().length; i++) {
            if (User.NotificationSmsType.values()[i] == notificationSmsType) {
                toReturn = i;
                break;
            }
        }
        return toReturn;
    }

    /**
     * Shows the SMS dialog fragment with tag "52" and forces the keyboard open; the result comes
     * back through onMobileConfirmed.
     */
    public void showSmsDialog() {    
        if (smsFragment == null) {
            // The fragment is created once with the mobile stored at that moment, then reused on
            // later calls.
            smsFragment = MobileDialogFragment.newInstance(session, session.getUserMobile(), false);
        }
        smsFragment.show(getFragmentManager(), String.valueOf(52));
        
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);      
    }

	/**
	 * Reruns the task named by lastTaskName; each of the four network starters sets that name
	 * before it runs.
	 */
	@Override
	public void onTrackingFinished() {
		if (lastTaskName.equals("mTaskGetPaymentMethods")) {
			requestPaymentMethods();
		}
		else if (lastTaskName.equals("mTaskRegisterOrder")) {
			registerOrder();
		}
		else if (lastTaskName.equals("mTrackingTask")) {
			startTracking2();
		}
		else if (lastTaskName.equals("mTaskGetRecentOrders")) {
			startTracking();
		}
	}

    /**
     * A nonempty mobile is stored and shown with SMS turned on; null or empty clears the mobile,
     * turns SMS off and shows the optional marker.
     */
    @Override
    public void onMobileConfirmed(String mobileResult) {
        if (mobileResult != null && !mobileResult.equals("")) {
            session.setUserMobile(mobileResult);
            session.setUserReceiveSMS(true);
            smsNotificationEnabled = true;
            SpannableString spannableString = SpannableBuilder.buildLabeledTwoLineSpannable(this, this.getString(R.string.checkout_sms_label), session.getUserMobile(), primarySpan, tertiarySpan, R.style.checkout_value_text);
            smsButton.setText(spannableString, TextView.BufferType.SPANNABLE);
        }
        else {
            session.setUserMobile("");
            session.setUserReceiveSMS(false);
            smsNotificationEnabled = false;
            SpannableString spannableString = SpannableBuilder.buildLabeledTwoLineSpannable(this, this.getString(R.string.checkout_sms_label), this.getString(R.string.checkout_optional_value), primarySpan, tertiarySpan, R.style.checkout_value_missing);
            smsButton.setText(spannableString, TextView.BufferType.SPANNABLE);
        }
    }

	/**
	 * Chooses the next step in a fixed order: a blocked tokenized card, an already registered
	 * order, the happy-hour return to the menu, address confirmation, the token request, the
	 * tracking task, and finally direct registration.
	 */
	public void submitOrder() {   
		// A tokenized card flagged for refresh by an earlier payment error shows dialog 94, with a
		// default message when none is set yet, instead of resending.
		if (session.isHasToRefreshMPToken() && session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_tokenized_card))) {        	
            if (dialogMessage2.equals("")) {
				dialogMessage2 = getString(R.string.payment_not_authorized);
			}
			showDialog(94);
		} else if (repeatedOrderId != 0L) {
			
			// An order id from an earlier success means the order is already registered, so only
			// the log is sent before going to the success screen.
			logEvent("ANDROID_REPEATED_ORDER", trackingLog);
			goToSuccess();
			
		} else if (PromotionCalculator.getInstance().isPromotionRestaurant(restaurant, session) && RestaurantMenuFragment.toastEnabled 
                && PromotionCalculator.getInstance().hasHappyHour(session.getCart().getProducts())) {
			
			// Clearing the static flag means this branch does not run again until the flag is
			// turned back on.
			RestaurantMenuFragment.toastEnabled = false;

            // Gets current time
            Date now = Calendar.getInstance().getTime();
            // Formats the current time
            String formattedTime = isoDateFormat.format(now);
            // Keeps only hours and minutes
            formattedTime = formattedTime.split("T")[1];
            // The text after 'T', such as "14:05:09Z", yields "14" and "05", joined into "1405"
            // and parsed as 1405.
            formattedTime = formattedTime.split(":")[0] + formattedTime.split(":")[1];

            // Gets int time
            int hours = Integer.parseInt(formattedTime);
            // The cart gets the current hour and minute as one number, such as 1405.
            session.getCart().setHour(hours);

            // The toast is built on the application context and its message is centered when the
            // text view is found.
            Toast toast = Toast.makeText(PedidosYa.getAppContext(), R.string.happy_hour_toast, Toast.LENGTH_LONG);
            TextView toastTextView = (TextView) toast.getView().findViewById(android.R.id.message);
            if( toastTextView != null) {
                toastTextView.setGravity(Gravity.CENTER);
            }
            toast.show();
            // Returns to the caller instead of sending the order.
            onBackPressed();
			
		} else if (restaurant.getMandatoryAddressConfirmation() != null 
                && restaurant.getMandatoryAddressConfirmation() 
                && !restaurant.isPickUp()) {
            
            // Restaurants that require address confirmation for delivery ask for it first; dialog
            // 106 then continues the flow.
            showDialog(106);
			
		} else if (session.getPaymentMethod().getUiType().equals(getString(R.string.ui_type_decidir))) {
			
			// The token-gateway type needs a token before the order can be registered.
			startDecidirToken();
			
		} else if (AppPreferences.getTrackingFlow(getApplicationContext()).equals("broadcast")) {        	
            // The "broadcast" tracking flow runs the tracking task, whose callback then registers
            // the order.
            startTracking2();
        } else {
        	// Default path: register immediately.
        	registerOrder();
        }
	}
	
	/**
	 * Sets forceSubmit and submits; later sendOrder calls then skip the recent-orders check until
	 * onBackPressed clears the flag.
	 */
	public void forceSubmitOrder() {
		forceSubmit = true;
		submitOrder();
	}
	
	public void noOp() {}
	
	/**
	 * Shows the recent-orders dialog fragment, replacing any earlier fragment tagged "dialog".
	 */
	void showRecentOrdersDialog() { 
		FragmentTransaction ft = getFragmentManager()
				.beginTransaction();

		// Removes a previous instance first so only one copy is shown.
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
		    ft.remove(prev);
		}
		// Adding the transaction to the back stack lets back remove the dialog.
		ft.addToBackStack(null);

		// Create and show the dialog.
		RecentOrdersDialogFragment newFragment = RecentOrdersDialogFragment.newInstance(session);
		newFragment.show(ft, "dialog");
		
	}

	/**
	 * Touches whose coordinates fall outside the decor view's hit rectangle are consumed and
	 * logged; all others are dispatched normally.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        // Touches outside the window bounds are consumed
        if (!dialogBounds.contains((int) event.getX(), (int) event.getY())) {
                Log.e("probnadoTouch","toucAfuera");
                // Returning true marks the event as handled, so no view receives it.
                return true;
        }
        return super.dispatchTouchEvent(event);
	}

	/**
	 * Shows dialog 59 from the base class and prints any exception raised while showing it.
	 */
	private void showErrorDialog() {
		try {
			showDialog(59);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Start callbacks
	 */
	
	private ServiceTaskCallback<GetRecentOrdersResult> recentOrdersCallback = new ServiceTaskCallback<GetRecentOrdersResult>() {
		// Result of the recent-orders check started by startTracking.
		@Override
		public void onSuccess(GetRecentOrdersResult result) {
			handleRecentOrdersResult(result);
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}

		// A failed check still submits, so the order is not blocked by this request.
		@Override
		public void onFail() {
			submitOrder();
		}
		
		// A response code of 0 is only logged; otherwise a recent order shows the confirmation
		// dialog and no recent order submits directly.
		public void handleRecentOrdersResult(GetRecentOrdersResult result) {
			boolean isRecentOrder;			
			if (result != null && result.responseCode == 0) {
				logEvent("GetRecentOrders", "");
			} else {
				isRecentOrder = result.isRecentOrder();			
				if (!isRecentOrder) {
					Log.e("isRecentOrder", Boolean.toString(isRecentOrder));
					submitOrder();			
				}else{
					showRecentOrdersDialog();
					Log.e("isRecentOrder", Boolean.toString(isRecentOrder));
				}
			}			
		}		
	};
	
	/**
	 * Callback for the token request; a usable operation id continues to the card step, and
	 * anything else asks the user to retry the payment.
	 */
	private ServiceTaskCallback<GetDecidirTokenResult> decidirTokenCallback = new ServiceTaskCallback<GetDecidirTokenResult>() {
		@Override
		public void onSuccess(GetDecidirTokenResult result) {
			handleDecidirTokenResult(result);
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}

		@Override
		public void onFail() {
			showErrorDialog();
		}

		// A response code of 0 is only logged; a null result does nothing.
		public void handleDecidirTokenResult(GetDecidirTokenResult result) {
			if (result != null && result.responseCode == 0) {
				logEvent("GetDecidirToken", "");
			}
			else if (result != null) {
				// The operation id must parse as an integer greater than zero to continue.
				if (result.getOperationId() != null && Integer.valueOf(result.getOperationId()) > 0) {
					showProgress();
					CreditCard creditCard = session.getCreditCard();
					// A card with an id takes the stored-card path; a null card or one without an
					// id takes the new-card path.
					boolean card = creditCard == null || creditCard.getId() == null ? false : true;
					if(card){
						showDecidirRebuy(result, creditCard);
					}
					else
						showDecidirBuy(result, creditCard);

				}
				else {
					// Without a usable operation id, the token is flagged for refresh, the attempt
					// counted and dialog 94 shows the not-authorized message.
					session.setHasToRefreshMPToken(true);
					attemptCount++;
					dialogMessage2 = getString(R.string.payment_not_authorized);
					showDialog(94);
				}
			}
		}
	};

	/**
	 * Receives the gateway answer and stores the key, operation id and fraud check id in the
	 * session before registerOrder, whose buildOrder copies them into the order data.
	 */
	private PublicAnswerKeyCallback decidirAnswerCallback = new PublicAnswerKeyCallback(){
		@Override
		public void onPublicAnswerKey(String status, String publicAnswerKey,
				String operationId, long fraudCheckId) {
			session.setDecidirPublicAnswerKey(publicAnswerKey);
			session.setDecidirOperationId(operationId);
			session.setFraudCheckId(fraudCheckId);
			registerOrder();
		}

		// A failed answer closes the progress dialog and shows dialog 59.
		@Override
		public void onFailure() {
			hideProgress();
			showErrorDialog();
		}
	};
	
	/**
	 * Callback for order registration; it handles failures, every known server message, and
	 * success.
	 */
	private  ServiceTaskCallback<RegisterOrderResult> registerOrderCallback = new ServiceTaskCallback<RegisterOrderResult>() {
		@Override
		public void onSuccess(RegisterOrderResult result) {
			handleRegisterOrderResult(result);
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}

		// A transport failure closes the progress dialog and shows dialog 59.
		@Override
		public void onFail() {
			try {
				hideProgress();
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Maps the server's message to a dialog or retry, appending a breadcrumb each time.
		// Payment errors set the token refresh flag, so the next submitOrder with a tokenized card
		// stops at dialog 94; any non-null result with no known message counts as a registered
		// order.
		public void handleRegisterOrderResult(RegisterOrderResult result) {
			// The progress dialog is closed first because every outcome below either shows a
			// dialog or leaves the screen.
			hideProgress();
			if (result != null && result.responseCode == 0) {
				trackingLog += "responseCode == 0>";
				logEvent("RegisterOrder", trackingLog);
			}
			else if (result != null && result.msg != null && result.msg.equals("USR_INVALID_IDENTITYCARD")) {
				// An invalid document reopens the identity dialog and writes the country's error
				// under the field.
				trackingLog += "DIALOG_DOCUMENT>";
				attemptCount++;         
				showDialog(53);

				if (session.returnCountryCode().equals("br")) {
					// The error line exists once showDialog(53) has built the dialog, because
					// onCreateDialog assigns identityErrorView.
					identityErrorView.setText(getString(R.string.identity_error_br));
				}
				else if (session.returnCountryCode().equals("co")) {
					identityErrorView.setText(getString(R.string.identity_error_co));
				}
				else if (session.returnCountryCode().equals("ve") || session.returnCountryCode().equals("ec")) {
					identityErrorView.setText(getString(R.string.identity_error_ve));
				}                    
				identityErrorView.setTextColor(errorColor);
			}
			else if (result != null && result.msg != null && result.msg.equals("ORDER_INVALID_DATA")) {
				trackingLog += "ORDER_INVALID_DATA>";
				attemptCount++;
				// This message makes dialog 60's dismiss listener reopen the delivery payment
				// screen.
				dialogMessage = getString(R.string.order_invalid_data);
				showDialog(60);  
			}
			else if (result != null && result.msg != null && result.msg.equals("RST_CLOSED")) {
				trackingLog += "RST_CLOSED>";
				// Both closed and not-online responses use dialog 54.
				showDialog(54);
			}
			else if (result != null && result.msg != null && result.msg.equals("ORD_INVALID_DELIVERY_DATE")) {
				trackingLog += "ORD_INVALID_DELIVERY_DATE>";
				attemptCount++;
				// An invalid delivery date shows dialog 80 and counts the attempt.
				showDialog(80);
			}
			else if (result != null && result.msg != null && result.msg.equals("RST_OPENS_LATER")) {
				trackingLog += "RST_OPENS_LATER>";
				// A restaurant opening later shows dialog 81, which offers going home or
				// scheduling again.
				showDialog(81);
			}
			else if (result != null && result.msg != null && result.msg.equals("RST_NO_PREORDER")) {
				trackingLog += "RST_NO_PREORDER>";
				// No preorder shows dialog 79.
				showDialog(79);
			}
			else if (result != null && result.msg != null && result.msg.equals("RST_NOT_ONLINE")) {
				trackingLog += "RST_NOT_ONLINE>";
				showDialog(54);
			}            
			else if (result != null && result.msg != null && result.msg.equals("USR_INVALID_MOBILE")) {
				trackingLog += "USR_INVALID_MOBILE>";
				attemptCount++;
				try {
					// An invalid mobile opens the notifications screen so the number can be
					// changed.
					openUserNotifications();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (result != null && result.msg != null && result.msg.equals("NOT_AUTHORIZED")) {
				trackingLog += "NOT_AUTHORIZED>";
				// Not-authorized and insufficient-amount responses use payment dialog 94 with
				// their own message.
				session.setHasToRefreshMPToken(true);
				attemptCount++;
				dialogMessage2 = getString(R.string.payment_not_authorized);
				showDialog(94);
			}
			else if (result != null && result.msg != null && result.msg.equals("INSUFICIENT_AMOUNT")) {
				trackingLog += "INSUFICIENT_AMOUNT>";
				session.setHasToRefreshMPToken(true);
				attemptCount++;
				dialogMessage2 = getString(R.string.payment_insufficient_amount);
				showDialog(94);
			}
			else if (result != null && result.msg != null && result.msg.equals("REQUIRES_CALL")) {
				trackingLog += "REQUIRES_CALL>";
				// Card-data errors such as a required call, a bad number, date or code, or another
				// card error use info dialog 60 with a specific message.
				session.setHasToRefreshMPToken(true);
				attemptCount++;
				dialogMessage = getString(R.string.payment_requires_call);
				showDialog(60);
			}
			else if (result != null && result.msg != null && result.msg.equals("BAD_CARD_NUMBER")) {
				trackingLog += "BAD_CARD_NUMBER>";
				session.setHasToRefreshMPToken(true);
				attemptCount++;
				dialogMessage = getString(R.string.payment_bad_card_number);
				showDialog(60);
			}
			else if (result != null && result.msg != null && result.msg.equals("BAD_DATE")) {
				trackingLog += "ConstantValues.BAD_DATE>";
				session.setHasToRefreshMPToken(true);
				attemptCount++;
				dialogMessage = getString(R.string.payment_bad_date);
				showDialog(60);
			}
			else if (result != null && result.msg != null && result.msg.equals("BAD_SECURITY_CODE")) {
				trackingLog += "BAD_SECURITY_CODE>";
				session.setHasToRefreshMPToken(true);
				attemptCount++;
				dialogMessage = getString(R.string.payment_bad_security_code);
				showDialog(60);
			}
			else if (result != null && result.msg != null && result.msg.equals("BAD_OTHER")) {
				trackingLog += "BAD_OTHER>";
				session.setHasToRefreshMPToken(true);
				attemptCount++;
				dialogMessage = getString(R.string.payment_bad_other);
				showDialog(60);
			}        
			else if (result != null && result.msg != null && result.msg.equals("INVALID_COUNTRY")) {
				trackingLog += "INVALID_COUNTRY>";
				session.setHasToRefreshMPToken(true);
				// The next buildOrder marks the email change, and the order is sent again along
				// the same route as the end of submitOrder, minus the token step.
				changeEmail = true;
				attemptCount++;

				if (restaurant.getMandatoryAddressConfirmation() != null
						&& restaurant.getMandatoryAddressConfirmation()
						&& !restaurant.isPickUp()) {
					showDialog(106);
				} else if (AppPreferences.getTrackingFlow(getApplicationContext()).equals(
						"broadcast")) {
					startTracking2();
				} else {
					registerOrder();
				}
			}
			else if (result != null && result.msg != null && result.msg.equals("STAMPS_FAIL")) {
				trackingLog += "STAMPS_FAIL>";
				// A stamps failure shows the title and message together in dialog 60.
				attemptCount++;
				dialogMessage = getString(R.string.stamps_fail_title) + "\n" + getString(R.string.stamps_fail_message);
				showDialog(60);
			}
			else if (result != null && result.msg != null && result.msg.equals("MISSING_RESTAURANT_CONFIG")) {
				trackingLog += "MISSING_RESTAURANT_CONFIG>";
				// A missing restaurant configuration is handled like a refused payment.
				session.setHasToRefreshMPToken(true);
				attemptCount++;
				dialogMessage2 = getString(R.string.payment_not_authorized);
				showDialog(94);
			}
			else if (result != null) {
				// The order id is kept only for a registered order, so a later submit takes the
				// repeated-order path.
				if (result.getOrderId() != null) {
					repeatedOrderId = result.getOrderId();
				}
				// Success reporting: each tracker call is wrapped so that an exception still
				// reaches the success screen through the catch below, and the numbered breadcrumbs
				// show where it stopped.
				try {
					trackingLog += "1>";
					Map<String, String> productsMap = new HashMap<String, String>();
					productsMap.put("Restaurant", restaurant.getName());					
					String userStatus;
					// The user status sent to analytics comes from the new-user preference.
					if (AppPreferences.isNewUser(getApplicationContext())) {
						userStatus = "NewUser";
						productsMap.put("UserStatus", "NewUser");
					} else {
						userStatus = "ExistingUser";
						productsMap.put("UserStatus", "ExistingUser");
					}
					AnalyticsTracker.getInstance().trackServerCallback(getApplicationContext(), restaurant.getName(), userStatus);
					trackingLog += "2>";
					// Send purchase event if needed
					if (!AppPreferences.isAdTrackingDisabled(getApplicationContext())) {
						// Ad events are sent only when ad tracking is not disabled in preferences.
						trackingLog += "4>";
						AdjustTracker.getInstance().onOrderPlaced(orderData, session, restaurant, result.getOrderId());
					}
					
					trackingLog += "7>";
					// First orders send a confirmation event and decide whether the exit poll is
					// shown.
					if (result.isFirstOrder()) {
						// Send first order event if needed
						if (!AppPreferences.isAdTrackingDisabled(getApplicationContext())) {
							AdjustTracker.getInstance().onOrderConfirmed(orderData, session, restaurant, result.getOrderId());
						}
						
						trackingLog += "7A>";

						showPoll = false;                    
						// The poll is shown when the session country appears anywhere in the
						// exit-poll list.
						for (int i = 0;i < session.getCountryEnableExitPoll().length;i++) {
							if (session.returnCountryCode().equals(session.getCountryEnableExitPoll()[i])) {
								showPoll = true;
							}
						}                   
						trackingLog += "7B>";
					}
					// The purchase event depends on a build resource flag.
					if (getResources().getBoolean(R.bool.purchase_tracking_enabled)) {
						AppsFlyerEvents.trackPurchase(getApplicationContext(), session, restaurant, result.isFirstOrder());
					}

					trackingLog += "8>";

					// Counts units, not lines: two products with counts 2 and 3 give 5.
					int totalNumberProducts = 0;
					// Gets the number of products in the cart
					for (int i = 0; i < session.getCart().getProducts().size(); i++) {
						totalNumberProducts += session.getCart().getProducts().get(i).getCount().intValue();
					}

					trackingLog += "9>";

					// The Spanish description is used for tracking whatever the device language.
					paymentDescription = session.getPaymentMethod().getDescriptionES();

					String neighborhood = "";
					// A missing address or area throws here and leaves the neighborhood empty.
					try{
						neighborhood = session.getAddress().getArea().getName();
					}catch(Exception e){
						e.printStackTrace();
					}

					// The event tracker gets delivery date, SMS, payment, attempt count, totals,
					// discount, first-order and neighborhood details.
					if (AppPreferences.isEventTrackingEnabled(getApplicationContext())){
						trackingLog += "10>";
						EventTracker.getInstance().trackOrderPlaced(session, restaurant, getApplicationContext(), hasDeliveryDate, smsNotificationEnabled, paymentDescription, attemptCount, orderData.totalAmount, totalNumberProducts, orderData.discount, result.isFirstOrder(), neighborhood);                    
						trackingLog += "11>";
					}
					trackingLog += "12>";
					// The transaction event also clears the pending flag in preferences.
					if (AppPreferences.isGtmEnabled(getApplicationContext())){
						GtmEventTracker.getInstance().trackTransaction(getApplicationContext(), session, restaurant, orderData, hasDeliveryDate, result.isFirstOrder(), result.getOrderId(), AppPreferences.getGtmSource(getApplicationContext()), appVersionName, neighborhood);
						AppPreferences.setGtmPending(getApplicationContext(), false);
					}
					
					
					if (AppPreferences.isAppboyEnabled(getApplicationContext())) {
						AppboyTracker.getInstance().logOrderPlaced(CheckOutActivity.this, session, restaurant, orderData, result.getOrderId(), paymentDescription);						
						// With stamps, an order below the goal logs the next stamp as has + 1 (4
						// of 10 logs 5), and an order at or above the goal logs the free order as
						// used.
						if (restaurant.getStamps() != null) {
							if (restaurant.getStamps().getHas() < restaurant.getStamps().getNeeded()) {
								AppboyTracker.getInstance().logStampGenerated(CheckOutActivity.this, restaurant.getStamps().getHas() + 1, restaurant.getStamps().getNeeded(), restaurant.getName());	
							} else if (restaurant.getStamps().getHas() >= restaurant.getStamps().getNeeded()) {
								AppboyTracker.getInstance().logFreeOrderUsed(CheckOutActivity.this, restaurant.getStamps().getHas(), restaurant.getStamps().getNeeded(), restaurant.getName());	
							}
						}
					}
					
					// The acquisition event reads the orderData built for this registration.
					if (!AppPreferences.isAdTrackingDisabled(getApplicationContext())){
						trackAcquisition(result.isFirstOrder(), result.getOrderId());
                    }
					trackingLog += "13>";
                    // Reached when every tracker call succeeded.
                    goToSuccess();
				} catch (Exception e) {                   
					// After a tracking error the button shows an error text and the breadcrumb
					// gets the exception message, but the already registered order still goes to
					// the success screen.
					sendOrderButton.setText(getString(R.string.send_order_error));
					trackingLog += "19>" + e.getMessage();                    
					goToSuccess();
				}
			}
		}
	};
	

	/**
	 * Callback for the tracking task started by startTracking2.
	 */
	private ServiceTaskCallback<TrackingResult> trackingCallback2 = new ServiceTaskCallback<TrackingResult>() {
		@Override
		public void onSuccess(TrackingResult result) {
			handleTrackingResult(result);
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}

		@Override
		public void onFail() {
			try {
				hideProgress();
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A response code of 0 is only logged; otherwise the tracking result is saved when it
		// differs from the stored one or none is stored, the tracking preference is reset, and the
		// order is registered.
		public void handleTrackingResult(TrackingResult result) {			
			if (result != null && result.responseCode == 0) {
				logEvent("invokeAmplitudeTracking", "");
			} else {
				// The stored result is read first so an equal result is not written again.
				TrackingResult tr = AppPreferences.getTrackingResult(getApplicationContext());

				// Update preferences with the new TrackingResult
				if (result != null && tr != null && !tr.equals(result)) {
					// Saves the new result only when it differs from the stored one.
					AppPreferences.saveTrackingResult(getApplicationContext(), result);
				}
				else if ((tr == null) && (result != null)) {
					AppPreferences.saveTrackingResult(getApplicationContext(), result);
				}
				// The "tracking" preference is reset whichever branch ran, before registering.
				AppPreferences.resetPreference(getApplicationContext(), "tracking");
				// Registration follows even when the result was null.
				registerOrder();
			}
		}
	};
}
