/*
 * Runs the email-and-password sign-in screen and hands the result back to the screen that opened
 * it through setResult and finish. A login click validates both fields locally, then starts a
 * login task; on success the user data is copied into the shared session and a saved-address
 * request is chained before finishing with that session. Each network step first records its name
 * in lastTaskName, so that when the last service call has expired, initApplication runs and
 * onTrackingFinished restarts the same step. A timestamp in calendar, renewed on resume and on
 * state save, lets the screen close itself after a long absence when the cart holds items.
 */
package com.privodex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privodex.model.Session;
import com.privodex.services.core.JSONClient.DialogType;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.usermanager.GetSavedAddressResult;
import com.privodex.services.usermanager.GetSavedAddressTask;
import com.privodex.services.usermanager.LoginUserResult;
import com.privodex.services.usermanager.LoginUserTask;
import com.privodex.services.usermanager.RecoveryPasswordResult;
import com.privodex.services.usermanager.RecoveryPasswordTask;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.EmailValidator;
import com.privodex.utils.AccentStripper;
import com.privodex.utils.AppPreferences;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import unnamed.R;
import unnamed.ExperimentManager;
import unnamed.EventTracker;
import unnamed.AppboyTracker;
import unnamed.AnalyticsTracker;
import unnamed.GtmEventTracker;

public class UserLoginActivity extends BaseActivity implements TextWatcher {

	ViewGroup rootLayout;
	/**
	 * Set only when the empty-fields dialog is shown; the info dialog's dismiss listener reads it
	 * to bring the keyboard back once, then clears it.
	 */
	boolean showKeyboardOnDismiss = false;
	Button bottomLoginButton, keyboardLoginButton;
	View bottomBar;
	TextView titleText, secondaryLabel, headerText;
	EditText emailField, passwordField;
	Button signInButton;
	/**
	 * Read from the launching intent in onCreate and passed on to the password recovery screen.
	 */
	boolean cameFromCart;
	Dialog facebookDialog;

	private ProgressDialog progressDialog;
	private LoginUserTask loginTask;
	private GetSavedAddressTask savedAddressTask;
	private RecoveryPasswordTask recoveryTask;
	private ImageView emailErrorIcon;
	private TextView emailErrorText;
	private TextView passwordErrorText;
	
	/**
	 * True only while both fields hold at least one character; kept current by updateFieldsFilled
	 * on every text change and used by onLoginClick to choose between the empty-fields dialog and
	 * format validation.
	 */
	private boolean fieldsFilled = false;
	/**
	 * Overwritten in onCreate from the intent or saved state, so it can become null when that
	 * extra or key is absent; it is passed to each trackLogin call.
	 */
	String registerPage = "Results";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_login);

		rootLayout = (ViewGroup) findViewById(R.id.root_layout);

		setupCustomActionBar(getString(R.string.login_title), false, rootLayout, false);

		emailField = (EditText) findViewById(R.id.email_field);
		emailField.setTypeface(robotoLight);

		passwordField = (EditText) findViewById(R.id.password_field);
		passwordField.setTypeface(robotoLight);

		signInButton = (Button) findViewById(R.id.sign_in_button);
		signInButton.setTypeface(robotoMedium);

		bottomLoginButton = (Button) findViewById(R.id.bottom_login_button);
		bottomLoginButton.setTypeface(robotoRegular);
		keyboardLoginButton = (Button) findViewById(R.id.keyboard_login_button);
		keyboardLoginButton.setTypeface(robotoRegular);
		
		String forgotPassword = bottomLoginButton.getText().toString();
		Spannable spannable = new SpannableString(forgotPassword);
	    // The first "?" splits the label into two colours. For "Forgot? Reset", indexOf gives 6,
	    // so 0 to 7 gets the question colour and 7 to 13 the link colour; with no "?" the first
	    // span is empty and the link colour covers the whole text.
	    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.forgot_password_question)), 0, forgotPassword.indexOf("?")+1, 0);
	    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.forgot_password_link)), forgotPassword.indexOf("?") + 1, forgotPassword.length(), 0);
	    bottomLoginButton.setText(spannable, TextView.BufferType.SPANNABLE);
	    keyboardLoginButton.setText(spannable, TextView.BufferType.SPANNABLE);
		
		bottomBar = findViewById(R.id.bottom_bar);

		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setTypeface(robotoLight);

		headerText = (TextView) findViewById(R.id.header_text);
		headerText.setTypeface(robotoRegular);

		secondaryLabel = (TextView) findViewById(R.id.secondary_label);
		secondaryLabel.setTypeface(robotoRegular);

		emailField.addTextChangedListener(this);
		passwordField.addTextChangedListener(this);

		emailErrorIcon = (ImageView) findViewById(R.id.email_error_icon);
		emailErrorText = (TextView) findViewById(R.id.email_error_text);
		passwordErrorText = (TextView) findViewById(R.id.password_error_text);

		emailErrorText.setTypeface(robotoLight);
		passwordErrorText.setTypeface(robotoLight);
		
		Intent intent = getIntent();
		cameFromCart = intent.getBooleanExtra("came_from_cart", false);
		
		// On recreation the session, page and timestamp come from onSaveInstanceState and the
		// timeout check runs at once; on a fresh start they come from the intent and the clock
		// starts now.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
			registerPage = savedInstanceState.getString("register_page");
			calendar = (Calendar) savedInstanceState.getSerializable("calendar_timeout");
			applyLoginResult();
		} else {
			session = (Session) intent.getSerializableExtra("extra_session");
			registerPage = intent.getStringExtra("register_page");
			calendar = Calendar.getInstance();
		}
		
		// A root-to-content height gap above 150dp is taken as the soft keyboard being open; at
		// density 2.0 the threshold is 300 px. The listener then swaps which forgot-password
		// button shows and toggles the bottom bar.
		final int MAX_HEIGHT_DIFF = (int) (150 * displayMetrics.density);
		final View activityRootView = findViewById(R.id.activity_root);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
						if (heightDiff > MAX_HEIGHT_DIFF) { // if more than 150dp, its probably a keyboard...
							bottomLoginButton.setVisibility(View.GONE);
							keyboardLoginButton.setVisibility(View.VISIBLE);
							bottomBar.setVisibility(View.VISIBLE);
							
						} else {
							bottomLoginButton.setVisibility(View.VISIBLE);
							keyboardLoginButton.setVisibility(View.GONE);
							bottomBar.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Closes the screen through onBackPressed when at least ApiConfig.maxAttempts minutes, read as
	 * minutes, have passed since calendar and the cart has items; otherwise restarts the clock.
	 * With a value of 30 the timeout is 1,800,000 ms. An empty or null cart never triggers the
	 * close.
	 */
	public void applyLoginResult() {
		Calendar currentCalendar = Calendar.getInstance();
		long timeout = TimeUnit.MILLISECONDS.convert(ApiConfig.maxAttempts, TimeUnit.MINUTES);
long elapsed = currentCalendar.getTime().getTime() - calendar.getTime()
.getTime();
if (elapsed >= timeout && session.getCart() != null
&& session.getCart().cartItemsQuantity() > 0) {
	onBackPressed();
} else {
	calendar = Calendar.getInstance();
}
}

	/**
	 * Each resume re-checks the timeout, so returning to the screen after a long time with a
	 * filled cart leaves it.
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
	 * Only replaces the stored intent; the extras read in onCreate, such as cameFromCart, are not
	 * read again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	/**
	 * Tasks still running when the screen is destroyed are cancelled along with their dialogs, so
	 * their callbacks do not touch the finished activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgress();
		if (loginTask != null) {
			loginTask.cancelDialog();
			loginTask.cancel(true);
		}
		if (savedAddressTask != null) {
			savedAddressTask.cancelDialog();
			savedAddressTask.cancel(true);
		}
		if (recoveryTask != null) {
			recoveryTask.cancelDialog();
			recoveryTask.cancel(true);
		}
	}

	/**
	 * The action bar home button behaves like back, returning RESULT_CANCELED.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The info dialog is removed before saving so it is not restored with a stale message. The
		// saved timestamp is the current time, and calendar is reset to match, so the restored
		// timeout counts from the moment of saving.
		removeDialog(60);
		outState.putString("register_page", registerPage);
		Calendar currentCalendar = Calendar.getInstance();
		outState.putSerializable("calendar_timeout", currentCalendar);
		calendar = currentCalendar;
		outState.putSerializable("extra_session", session);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		hideKeyboard();
		Intent resultIntent = new Intent();
		setResult(RESULT_CANCELED, resultIntent);
		finish();
	}

	/**
	 * Reached from the Facebook-user dialog's login button; ends with custom result code 25 and no
	 * session.
	 */
	public void startTracking() {
		Intent resultIntent = new Intent();
		setResult(25, resultIntent);
		finish();
	}

	/**
	 * The only exit that returns the session, with RESULT_OK; both address callbacks end here
	 * after a successful login.
	 */
	public void finishWithSession() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("extra_session", session);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Local rule: the email must pass EmailValidator and the password must have at least 6
	 * characters, counted without trimming.
	 */
	private boolean isFormValid() {
		return EmailValidator.isValidEmail(emailField)
				&& passwordField.getText().toString().length() >= 6;
	}

	/**
	 * Three paths: an empty field shows the empty-fields dialog and focuses the empty field, the
	 * email one taking precedence since it requests focus last; filled but invalid input marks
	 * each failing field; valid input clears all error marks and starts the network login.
	 */
	public void onLoginClick(View view) {
		if (fieldsFilled) {
			if (isFormValid()) {
				hideKeyboard();
				AnalyticsTracker.getInstance().trackEmailLogin(getApplicationContext());
				emailField.setBackgroundResource(R.drawable.field_background);
				emailErrorIcon.setVisibility(View.GONE);
				emailErrorText.setVisibility(View.INVISIBLE);
				passwordField.setBackgroundResource(R.drawable.field_background);
				passwordErrorText.setVisibility(View.INVISIBLE);
				startLogin();
			} else {
				EventTracker.getInstance().trackLogin(session, getApplicationContext(), "email", false, registerPage);
				if (passwordField.getText().toString().length() < 6) {
					passwordField.setBackgroundResource(R.drawable.field_error_background);
					passwordErrorText.setVisibility(View.VISIBLE);
				} else {
					passwordField.setBackgroundResource(R.drawable.field_background);
					passwordErrorText.setVisibility(View.INVISIBLE);
				}
				if (!EmailValidator.isValidEmail(emailField)) {
					emailField.setBackgroundResource(R.drawable.field_error_background);
					emailErrorIcon.setVisibility(View.VISIBLE);
					emailErrorText.setVisibility(View.VISIBLE);
				} else {
					emailField.setBackgroundResource(R.drawable.field_background);
					emailErrorIcon.setVisibility(View.GONE);
					emailErrorText.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			hideKeyboard();
			showKeyboardOnDismiss = true;
			passwordErrorText.setVisibility(View.INVISIBLE);
			emailErrorText.setVisibility(View.INVISIBLE);
			// dialogMessage must be set before showDialog(60), since the info dialog shows that
			// message.
			dialogMessage = getString(R.string.empty_fields_message);
			showDialog(60);

			if (AccentStripper.isEmptyText(passwordField)) {
				passwordField.setBackgroundResource(R.drawable.field_error_background);
				passwordField.requestFocus();
			} else {
				passwordField.setBackgroundResource(R.drawable.field_background);
			}

			if (AccentStripper.isEmptyText(emailField)) {
				emailField.setBackgroundResource(R.drawable.field_error_background);
				emailField.requestFocus();
			} else {
				emailField.setBackgroundResource(R.drawable.field_background);
			}
		}
	}

	/**
	 * Leaves with custom result code 24 so the caller can open registration.
	 */
	public void onNewUserClick(View view) {
		Intent resultIntent = new Intent();
		setResult(24, resultIntent);
		finish();
	}

	/**
	 * If the last service call has expired, initApplication runs instead and onTrackingFinished
	 * calls back here because lastTaskName was set first. Otherwise a non-cancellable loader is
	 * shown and the trimmed credentials are sent; the last argument is session.returnCountryId()
	 * when a city is selected, or else the city id kept in AppPreferences.
	 */
	private void startLogin() {
		lastTaskName = "mTaskLoginUser";
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			progressDialog = new ProgressDialog(this, R.style.loader);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
	     	// The custom layout is set after show(), since a dialog builds its own layout on first
	     	// show and would replace one set earlier.
	     	progressDialog.setContentView(R.layout.progress_loader);
			ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.progress_bar);
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.loader_progress), android.graphics.PorterDuff.Mode.SRC_IN);
			loginTask = new LoginUserTask(this, DialogType.NONE);
			loginTask.setCallback(loginCallback);
			String email = AccentStripper.getTrimmedText(emailField);
			String password = AccentStripper.getTrimmedText(passwordField);
			if (session.getSelectedCity() != null) {
				loginTask.execute(email, password, null, null, true, appVersionName, session.returnCountryId());
			} else {
				loginTask.execute(email, password, null, null, true, appVersionName, AppPreferences.getCityId(getApplicationContext()));
			}
		}
	}

	/**
	 * Shared by every login task; onSuccess forwards to onLoginResult, and onFail closes the
	 * loader and shows dialog 59, which is built by the base class.
	 */
	private ServiceTaskCallback<LoginUserResult> loginCallback = new ServiceTaskCallback<LoginUserResult>() {

		@Override
		public void onSuccess(LoginUserResult result) {
			onLoginResult(result);
		}

		@Override
		public void onFail() {
			try {
				dismissProgress();
				GtmEventTracker.getInstance().trackEmailLogin(getApplicationContext(), session, "failed", appVersionName);
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}

		// Server messages are checked in order: responseCode 0, then the Facebook account, wrong
		// email, wrong password and wrong credentials codes, then a returned user. Only the user
		// branch leaves the loader showing, since loadSavedAddresses continues the flow. A null
		// result skips every check and throws at getUser(), which the catch turns into the generic
		// login error dialog.
		public void onLoginResult(LoginUserResult result) {
			try {
				// Test runs mark the tutorials as already seen
				if (AppPreferences.isTest(getApplicationContext())) {
					AppPreferences.setHomeTutorialSeen(getApplicationContext(), true);
					AppPreferences.setMenuTutorialSeen(getApplicationContext(), true);
					AppPreferences.setSearchByAddressTutorialSeen(getApplicationContext(), true);
				}
				
				if (result != null && result.responseCode == 0) {
					dismissProgress();
					GtmEventTracker.getInstance().trackEmailLogin(getApplicationContext(), session, "failed", appVersionName);
					logEvent("LoginUser", "");
					EventTracker.getInstance().trackLogin(session, getApplicationContext(), "email", false, registerPage);
				} else if (result != null && result.msg != null && result.msg.equals("USR_FACEBOOK")) {
					dismissProgress();
					showDialog(61);
					EventTracker.getInstance().trackLogin(session, getApplicationContext(), "email", false, registerPage);
				} else if (result != null && result.msg != null && result.msg.equals("USR_INVALID_EMAIL")) {
					dismissProgress();
					GtmEventTracker.getInstance().trackEmailLogin(getApplicationContext(), session, "failed", appVersionName);
					// Padding is read before the background changes because setting a background
					// drawable can reset it; afterwards left and bottom are restored and top and
					// right set to 0.
					int paddingBottom = emailField.getPaddingBottom();
					int paddingLeft = emailField.getPaddingLeft();
					emailField.setBackgroundResource(R.drawable.field_error_background);
					emailField.setPadding(paddingLeft, 0, 0, paddingBottom);
					emailErrorText.setVisibility(View.VISIBLE);
					EventTracker.getInstance().trackLogin(session, getApplicationContext(), "email", false, registerPage);
				} else if (result != null && result.msg != null && result.msg.equals("USR_INVALID_PASSWORD")) {
					dismissProgress();
					GtmEventTracker.getInstance().trackEmailLogin(getApplicationContext(), session, "failed", appVersionName);
					// The password field's padding is restored from the email field's values.
					int paddingBottom = emailField.getPaddingBottom();
					int paddingLeft = emailField.getPaddingLeft();
					passwordField.setBackgroundResource(R.drawable.field_error_background);
					passwordField.setPadding(paddingLeft, 0, 0, paddingBottom);
					passwordErrorText.setVisibility(View.VISIBLE);
					EventTracker.getInstance().trackLogin(session, getApplicationContext(), "email", false, registerPage);
				} else if (result != null && result.msg != null && result.msg.equals("USR_INVALID_CREDENTIALS")) {
					dismissProgress();
					GtmEventTracker.getInstance().trackEmailLogin(getApplicationContext(), session, "failed", appVersionName);
					dialogMessage = getString(R.string.invalid_credentials);
					showDialog(60);
					EventTracker.getInstance().trackLogin(session, getApplicationContext(), "email", false, registerPage);
				} else if (result.getUser() != null) {
					EventTracker.getInstance().trackLogin(session, getApplicationContext(), "email", true, registerPage);
					AppPreferences.setApiToken(getApplicationContext(), result.getAccessToken());
					AppPreferences.setUserHash(getApplicationContext(), result.getUser().getHash());
					AppPreferences.setUserIsNew(getApplicationContext(), false);
					session.setUserHash(result.getUser().getHash());
					session.setUserMobile(result.getUser().getUserMobile());
					session.setUserReceiveSMS(result.getUser().isUserReceiveSMS());
					session.setUserName(result.getUser().getName());
					session.setUserLastName(result.getUser().getLastName());
					session.setUserNickname(result.getUser().getNickname());
					session.setUserEmail(result.getUser().getEmail());
					session.setUserUserIdentityCard(result.getUser().getUserIdentityCard());
					session.setUserFacebookAutoShare(result.getUser().isFacebookAutoShare());
					session.setUserReceivesReviewReminder(result.getUser().isUserReceivesReviewReminder());
					session.setUserReceivesNewsletter(result.getUser().isUserReceivesNewsletter());
					session.setUserAvatar(result.getUser().getUserAvatar());
					session.setUserReceivesPushNewsletter(result.getUser().isUserReceivesPushNewsletter());
					session.setUserReceivesPushReviewReminder(result.getUser().isUserReceivesPushReviewReminder());
					session.setUserReceivesPushOrderConfirmation(result.getUser().isReceivesPushOrderConfirmation());
					session.setUserOrderNotificationSMS(result.getUser().getOrderNotificationSMS());
					session.setUserId(result.getUser().getId());
					session.setMigrationId(result.getUser().getMigrationId());
					
					AppPreferences.setUserIsNew(getApplicationContext(), result.getUser().isNewUser());
					AppPreferences.setUserId(getApplicationContext(), result.getUser().getId());
					// Experiments are started only after the user id is stored, and Appboy
					// identification runs only when the app preference enables it.
					ExperimentManager.initExperiments(getApplicationContext());
					if (AppPreferences.isUsesAppboy(getApplicationContext())) {
						AppboyTracker.getInstance().identifyUser(UserLoginActivity.this, result.getUser(), true);
					}
					GtmEventTracker.getInstance().trackEmailLogin(getApplicationContext(), session, "succeeded", appVersionName);
					loadSavedAddresses();
				} else {
					dismissProgress();
					GtmEventTracker.getInstance().trackEmailLogin(getApplicationContext(), session, "failed", appVersionName);
					dialogMessage = getString(R.string.invalid_credentials);
					showDialog(60);
				}
			} catch (Exception e) {
				dismissProgress();
				GtmEventTracker.getInstance().trackEmailLogin(getApplicationContext(), session, "failed", appVersionName);
				dialogMessage = getString(R.string.login_error);
				showDialog(60);
			}
		}
	};

	/**
	 * Idempotent: safe to call when no loader exists, and the reference is cleared so a later call
	 * does nothing.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	/**
	 * Second step after a successful login, using the same expiry check and lastTaskName retry as
	 * startLogin, and the same country or city id choice.
	 */
	private void loadSavedAddresses() {
		lastTaskName = "mTaskGetMyLocations";
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			savedAddressTask = new GetSavedAddressTask(this, DialogType.NONE);
			savedAddressTask.setCallback(savedAddressCallback);
			if (session.getSelectedCity() != null) {
				savedAddressTask.execute(session.returnCountryId());
			} else {
				savedAddressTask.execute(AppPreferences.getCityId(getApplicationContext()));
			}
		}
	}

	private ServiceTaskCallback<GetSavedAddressResult> savedAddressCallback = new ServiceTaskCallback<GetSavedAddressResult>() {

		@Override
		public void onSuccess(GetSavedAddressResult result) {
			onSavedAddressResult(result);
		}

		@Override
		public void onFail() {
			try {
				dismissProgress();
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The login stands even though the addresses could not be loaded.
			finishWithSession();
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}

		// Both branches dismiss the loader and finish with the session. The first stores a
		// non-empty address list into the session, and into Appboy when enabled; the second only
		// logs the GetLocations event.
		public void onSavedAddressResult(GetSavedAddressResult result) {
			if (result == null || result.responseCode != 0) {
				if (result.getAddress() != null && !result.getAddress().isEmpty()) {
					if (AppPreferences.isUsesAppboy(getApplicationContext())) {
						AppboyTracker.getInstance().setDeliveryAddresses(UserLoginActivity.this, result.getAddress());
					}
					session.setMyLocations(result.getAddress());
				}
				dismissProgress();
				finishWithSession();
			} else {
				dismissProgress();
				logEvent("GetLocations", "");
				dismissProgress();
				finishWithSession();
			}
		}
	};

	/**
	 * Only exact emptiness counts here; whitespace-only text marks a field as filled, and the
	 * whitespace is trimmed only when the credentials are sent.
	 */
	private void updateFieldsFilled() {
		if (!emailField.getText().toString().equals("")
				&& !passwordField.getText().toString().equals("")) {
			fieldsFilled = true;
		} else {
			fieldsFilled = false;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Runs for both fields on every keystroke. Clearing the email removes its error marks, and an
	 * error is cleared as soon as its field becomes valid again; more than 5 characters matches
	 * the 6-character minimum in isFormValid.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (emailField.getText().toString().equals("")) {
			emailField.setBackgroundResource(R.drawable.field_background);
			emailErrorIcon.setVisibility(View.GONE);
			emailErrorText.setVisibility(View.INVISIBLE);
		}

		updateFieldsFilled();

		if (emailErrorText.getVisibility() == View.VISIBLE
				&& EmailValidator.isValidEmail(emailField)) {
			emailErrorText.setVisibility(View.INVISIBLE);
			emailErrorIcon.setVisibility(View.GONE);
			emailField.setBackgroundResource(R.drawable.field_background);
		}
		if (passwordErrorText.getVisibility() == View.VISIBLE
				&& passwordField.getText().length() > 5) {
			passwordErrorText.setVisibility(View.INVISIBLE);
			passwordField.setBackgroundResource(R.drawable.field_background);
		}
	}

	/**
	 * Clears the email field and its error marks; the resulting text change also updates
	 * fieldsFilled.
	 */
	public void onCancelEmailClick(View view) {
		emailField.setBackgroundResource(R.drawable.field_background);
		emailField.setText("");
		emailErrorIcon.setVisibility(View.GONE);
		emailErrorText.setVisibility(View.INVISIBLE);
		emailField.requestFocus();
	}

	/**
	 * showDialog caches created dialogs, so each id is built once. Id 61 builds the Facebook-user
	 * dialog whose listeners use the facebookDialog field; id 60 takes infoDialog from the base
	 * class and adds a dismiss listener; other ids, such as 59, come from the base class alone.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (61 == id) {
			facebookDialog = new Dialog(this);
			facebookDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			facebookDialog.setCanceledOnTouchOutside(true);
			facebookDialog.setContentView(R.layout.dialog_facebook_user);
			TextView messageText = (TextView) facebookDialog.findViewById(R.id.facebook_dialog_message);
			messageText.setTypeface(robotoMedium);
			Button btnPasswordReminder = (Button) facebookDialog.findViewById(R.id.password_reminder_button);
			btnPasswordReminder.setTypeface(robotoRegular);
			btnPasswordReminder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					facebookDialog.dismiss();
					// The reminder sends a recovery email for the address typed in the email field
					// rather than opening the recovery screen.
					startPasswordRecovery();
				}
			});
			Button btnFacebookLogin = (Button) facebookDialog.findViewById(R.id.facebook_login_button);
			btnFacebookLogin.setTypeface(robotoRegular);
			btnFacebookLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					facebookDialog.dismiss();
					startTracking();
	            }
	        } );
	        Button btnClose = (Button) facebookDialog.findViewById( R.id.close_button );
	        btnClose.setTypeface( robotoRegular );
	        btnClose.setOnClickListener( new View.OnClickListener() {
	            @Override
	            public void onClick( View v )
	            {
	                facebookDialog.dismiss();
	            }
	        } );
	        dialog = facebookDialog;
	    } else if ( 60 == id ) {
	        super.onCreateDialog( id );
	        infoDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
	            @Override
	            public void onDismiss( DialogInterface dialogInterface )
	            {
	                if ( showKeyboardOnDismiss )
	                {
	                    toggleKeyboard();
	                    showKeyboardOnDismiss = false;
	                }
	            }
	        } );
	        dialog = infoDialog;
	    } else {
	        dialog = super.onCreateDialog( id );
	    }
	    return dialog;
	}

	/**
	 * A cancelled return from the recovery screen, request 26, replaces the session with the one
	 * it sends back. Other cancelled results are ignored, and only non-cancelled results reach the
	 * base class.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	    if ( Activity.RESULT_CANCELED == resultCode )
	    {
	        if ( 26 == requestCode )
	        {
	            session = (Session) data.getSerializableExtra( "extra_session" );
	        }
	    } else
	    {
	        super.onActivityResult( requestCode, resultCode, data );
	    }
	}

	public void onForgotPasswordClick(View view) {
		Intent passwordRecoveryIntent = new Intent( this, PasswordRecoveryActivity.class );
		passwordRecoveryIntent.putExtra( "extra_session", session );
		passwordRecoveryIntent.putExtra( "came_from_cart", cameFromCart );
		startActivityForResult( passwordRecoveryIntent, 26 );
	}

	/**
	 * Uses DialogType.NORMAL, so the task shows its own progress dialog rather than the custom
	 * loader used for login.
	 */
	private void startPasswordRecovery() {
		lastTaskName = "mTaskSendEmailPasswordRecoveryUser";
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			recoveryTask = new RecoveryPasswordTask(this, DialogType.NORMAL);
			recoveryTask.setCallback(recoveryCallback);
			String email = AccentStripper.getTrimmedText(emailField);
			recoveryTask.execute(email);
		}
	}

	private ServiceTaskCallback<RecoveryPasswordResult> recoveryCallback = new ServiceTaskCallback<RecoveryPasswordResult>() {

		@Override
		public void onSuccess(RecoveryPasswordResult result) {
			onRecoveryResult(result);
		}

		@Override
		public void onFail() {
			try {
				showDialog(59);
			} catch (Exception e) {
			}
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}

		// A null result and a non-zero response code show different messages; success only logs
		// the RecoveryPassword event.
		public void onRecoveryResult(RecoveryPasswordResult result) {
			if (result == null || result.responseCode != 0) {
				if (result != null) {
					dialogMessage = getString( R.string.password_recovery_error );
		            showDialog(60);
				} else {
					dialogMessage = getString( R.string.recovery_no_response );
		            showDialog(60);
				}
			} else {
				logEvent("RecoveryPassword", "");
			}
		}
	};

	/**
	 * SHOW_FORCED toggles the keyboard; it is used only after the empty-fields dialog closes, when
	 * the keyboard was hidden just before it opened.
	 */
	private void toggleKeyboard() {
	    InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
	    if ( imm != null )
	    {
	        imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0 );
	    }
	}
	
	/**
	 * Uses the email field's window token, which belongs to the activity window and so hides the
	 * keyboard whichever field has focus.
	 */
	private void hideKeyboard() {
		try {
		    InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
		    imm.hideSoftInputFromWindow( emailField.getWindowToken(), 0 );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called after initApplication refreshes the service state; restarts the step named in
	 * lastTaskName, and does nothing for any other name.
	 */
	@Override
	public void onTrackingFinished() {
		if (lastTaskName.equals("mTaskLoginUser")) {
			startLogin();
		} else if (lastTaskName.equals("mTaskGetMyLocations")) {
			loadSavedAddresses();
		} else if (lastTaskName.equals("mTaskSendEmailPasswordRecoveryUser")) {
			startPasswordRecovery();
		}
	}
}
