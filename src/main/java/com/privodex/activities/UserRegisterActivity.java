/*
 * Runs the sign-up form for new accounts: it checks the email with a remote verification task,
 * checks the fields locally, then sends a registration request and returns the resulting session
 * to the calling screen. A create-account click enters attemptCreateAccount, which first routes
 * through verifyEmail while pendingCreateAccount is set. The verification callback, or the Send
 * button of the verify dialog, sets emailVerified and re-enters attemptCreateAccount, which then
 * calls registerUser. registerCallback stores the new user in session and preferences and finishes
 * with the session as result. The emailVerified, pendingCreateAccount, showingDialog and
 * formFilled flags are shared by the text watcher, the focus listener, both callbacks and the
 * dialog buttons.
 */
package com.privodex.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.customtypeface.SpannableBuilder;
import com.privodex.model.Session;
import com.privodex.model.User;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.functionmanager.VerifyEmailResult;
import com.privodex.services.functionmanager.VerifyEmailTask;
import com.privodex.services.usermanager.RegisterUpdateUserResult;
import com.privodex.services.usermanager.RegisterUpdateUserTask;
import com.privodex.utils.ApiConfig;
import com.privodex.utils.EmailValidator;
import com.privodex.utils.AccentStripper;
import com.privodex.utils.AppPreferences;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.R;
import unnamed.ExperimentManager;
import unnamed.AdjustTracker;
import unnamed.EventTracker;
import unnamed.AppboyTracker;
import unnamed.AppsFlyerEvents;
import unnamed.AnalyticsTracker;
import unnamed.GtmEventTracker;

public class UserRegisterActivity extends BaseActivity implements TextWatcher {

	//State flags
	boolean emailVerified = false;
	/**
	 * Set when create account is pressed before the email has been verified; the verify callback
	 * and the dialog's Send button clear it and resume attemptCreateAccount, so a single click can
	 * finish registration.
	 */
	boolean pendingCreateAccount = false;
	/**
	 * Set just before a dialog that hides the keyboard is shown; the dismiss listeners reopen the
	 * keyboard only while it is true and then clear it, so the keyboard comes back once per such
	 * dialog.
	 */
	boolean showingDialog = false;
	
	//Main Layout items
	private TextView emailErrorText;
	private TextView passwordErrorText;
	TextView nameLabel, surnameLabel, phoneLabel, termsLabel;
	Button facebookLoginButton, continueButton, bottomSignUpButton, floatingSignUpButton;
	EditText firstNameField, lastNameField, emailField, passwordField;
	View headerLayout, keyboardOverlay;
	TextView titleText;
	ViewGroup formContainer;
	ImageView emailErrorIcon;
	Dialog emailVerifyDialog;

	//Form fields
	String firstName, lastName, email, password, currentEmail;
	/**
	 * Recomputed by updateFormFilled on every text change in any of the four fields; true only
	 * when none of them is empty after trimming.
	 */
	private boolean formFilled = false;
	
	//Data received from the calling screen
	String facebookFirstName = "";
	String facebookLastName = "";
	String facebookToken = "";
	/**
	 * Defaults to "Results" but is overwritten in onCreate by the extra or saved value, which may
	 * be null; it is only passed on to the tracking calls.
	 */
	String registerPage = "Results";
	
	//Service classes and callbacks
	RegisterUpdateUserTask registerTask;
	/**
	 * Branches are tested in order, so a result with responseCode 0 takes the first branch even if
	 * its msg is also USR_EXISTING_EMAIL. The existing-email and 400 branches reuse dialog 60 with
	 * a different dialogMessage and keep the user on the form; only the last branch finishes the
	 * screen.
	 */
	private ServiceTaskCallback<RegisterUpdateUserResult> registerCallback = new ServiceTaskCallback() {
		public void handleRegisterResult(RegisterUpdateUserResult registerResult) {
			if (registerResult != null && registerResult.responseCode == 0) {
				// request failed
				GtmEventTracker.getInstance().trackRegistration(getApplicationContext(), session, "failed", "email", appVersionName);
				logEvent("RegisterUser", "");
				EventTracker.getInstance().trackLogin(session, getApplicationContext(), "register", false, registerPage);
			} else if (registerResult != null && registerResult.msg != null && registerResult.msg.equals("USR_EXISTING_EMAIL")) {
				// existing email error
				GtmEventTracker.getInstance().trackRegistration(getApplicationContext(), session, "failed", "email", appVersionName);
				dialogMessage = getString(R.string.existing_email_error);
				showDialog(60);
				EventTracker.getInstance().trackLogin(session, getApplicationContext(), "register", false, registerPage);
			} else if (registerResult != null && registerResult.responseCode == 400) {
				// request format error
				GtmEventTracker.getInstance().trackRegistration(getApplicationContext(), session, "failed", "email", appVersionName);
				dialogMessage = getString(R.string.register_request_error);
				showDialog(60);
				EventTracker.getInstance().trackLogin(session, getApplicationContext(), "register", false, registerPage);
			} else {
				EventTracker.getInstance().trackLogin(session, getApplicationContext(), "register", true, registerPage);
			    // Response from register
				AppPreferences.setUserHash(getApplicationContext(), registerResult.getUserHash());
				AppPreferences.setApiToken(getApplicationContext(), registerResult.getAccessToken());
				
				// Save user session data for direct login
				session.setUserHash(registerResult.getUserHash());
				// A new account starts with fixed values rather than values from the response: no
				// mobile, SMS off, every notification option on and order SMS type WEB.
				session.setUserMobile(null);
				session.setUserReceiveSMS(false);
				session.setUserName(firstName);
				session.setUserLastName(lastName);
				// The email comes from the field as typed, not from the trimmed value sent
				// in the request.
				session.setUserEmail(emailField.getText().toString());
				session.setUserAvatar(registerResult.getUserAvatar());
				session.setMigrationId(registerResult.getMigrationId());
				session.setUserId(registerResult.getId());
				session.setUserReceivesPushReviewReminder(true);
				session.setUserReceivesPushNewsletter(true);
				session.setUserReceivesReviewReminder(true);
				session.setUserReceivesNewsletter(true);
				session.setUserReceivesPushOrderConfirmation(true);
				session.setUserOrderNotificationSMS(User.NotificationSmsType.WEB);
				AppPreferences.setUserId(getApplicationContext(), registerResult.getId());
				ExperimentManager.initExperiments(getApplicationContext());
				
				AppPreferences.setUserIsNew(getApplicationContext(), true);
				
				if (AppPreferences.isAmplitudeEnabled(getApplicationContext()))
					EventTracker.getInstance().trackSignup(session, registerPage, getApplicationContext());
				
				if (getResources().getBoolean(R.bool.registration_hook_enabled))
					AppsFlyerEvents.trackRegistration(getApplicationContext());

			
				// Every call in this block is tracking, so an exception here is printed and does
				// not stop the result below from being returned.
				try {
					JSONObject properties = new JSONObject();
					
					properties.put("Campaign Category", "Mobile");
					properties.put("Campaign Source", "source");
					properties.put("Campaign Name", "name");
					properties.put("userId", registerResult.getMigrationId());
                    GtmEventTracker.getInstance().trackRegistration(getApplicationContext(), session, "completed", "email", appVersionName);
					AdjustTracker.getInstance().clear();
                    if (AppPreferences.isUsesAppboy(getApplicationContext())) {
                        AppboyTracker.getInstance();
                        AppboyTracker.completeRegistration(UserRegisterActivity.this, registerResult.getId().toString());
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sits outside the try, so the session is returned and the screen finishes even
				// when a tracker throws.
				startTracking();
			}
		}
		
		@Override
		public void onRefreshToken() {
			initApplication();
		}
		
		@Override
		public void onFail() {
			try {
				GtmEventTracker.getInstance().trackRegistration(getApplicationContext(), session, "failed", "email", appVersionName);
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onSuccess(Object result) {
			// The callback is raw-typed, so the result arrives as Object and is cast before the
			// branch logic runs.
			handleRegisterResult((RegisterUpdateUserResult) result);
		}
	};
	
	VerifyEmailTask verifyEmailTask;
	private ServiceTaskCallback<VerifyEmailResult> verifyEmailCallback = new ServiceTaskCallback() {
		public void handleVerifyResult(VerifyEmailResult verifyResult) {
			// With responseCode 0 only a log event is written: emailVerified stays as it was and
			// pendingCreateAccount stays set, so a later successful verification still resumes the
			// pending create. A valid result proceeds on its own; an invalid one opens dialog 115
			// and leaves the choice to the user.
			if (verifyResult != null && verifyResult.responseCode == 0) {
				logEvent("VerifyEmail", currentEmail);
			} else if (verifyResult.isValid()) {
				// valid email is a-ok
				emailVerified = true;
				// if this was instigated by an create account pressed, automatically progress to create
				if (pendingCreateAccount) {
					pendingCreateAccount = false;
					attemptCreateAccount();
				}
			} else {
				// invalid email
				emailVerified = false;
				showDialog(115);
			}
		}
		
		@Override
		public void onRefreshToken() {
			initApplication();
		}
		
		@Override
		public void onFail() {
			// Failures of checks started by focus loss are silent; only a check started by the
			// create button clears the pending flag and shows dialog 59.
			if (pendingCreateAccount) {
				pendingCreateAccount = false;
				showDialog(59);
			}
		}
		
		@Override
		public void onSuccess(Object result) {
			handleVerifyResult((VerifyEmailResult) result);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_register);
		
		formContainer = (ViewGroup) findViewById(R.id.form_container);
		setupCustomActionBar(getString(R.string.register_title), false, formContainer, false);
		
		nameLabel = (TextView)findViewById(R.id.name_label);
		surnameLabel = (TextView)findViewById(R.id.surname_label);
		phoneLabel = (TextView)findViewById(R.id.phone_label);
		termsLabel = (TextView)findViewById(R.id.terms_label);
		
		nameLabel.setTypeface(robotoRegular);
		surnameLabel.setTypeface(robotoRegular);
		phoneLabel.setTypeface(robotoRegular);
		termsLabel.setTypeface(robotoRegular);
				
		facebookLoginButton = (Button)findViewById(R.id.facebook_login_button);
		facebookLoginButton.setTypeface(robotoMedium);

		
		headerLayout = findViewById(R.id.header_layout);
		titleText = (TextView)findViewById(R.id.title_text);
		
		titleText.setTypeface(robotoRegular);
		
		bottomSignUpButton = (Button)findViewById(R.id.bottom_sign_up_button);
		bottomSignUpButton.setTypeface(robotoRegular);
		floatingSignUpButton = (Button)findViewById(R.id.floating_sign_up_button);
		floatingSignUpButton.setTypeface(robotoRegular);
		
		// The text is split at the first '?'. For "Abc? Def" the '?' is at index 3, so indices 0
		// to 4 get the question color and 4 to 8 the action color. Without a '?', indexOf gives
		// -1, the first span is empty and all the text gets the action color.
		String signUpText = bottomSignUpButton.getText().toString();
		SpannableString sb = new SpannableString(signUpText);
		sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sign_up_question_color)), 0, signUpText.indexOf("?")+1, 0);
		sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sign_up_action_color)), signUpText.indexOf("?")+1, signUpText.length(), 0);
		bottomSignUpButton.setText(sb, TextView.BufferType.SPANNABLE);
		floatingSignUpButton.setText(sb, TextView.BufferType.SPANNABLE);
		
		firstNameField = (EditText)findViewById(R.id.first_name_field);
		firstNameField.setTypeface(robotoLight);
		lastNameField = (EditText)findViewById(R.id.last_name_field);
		lastNameField.setTypeface(robotoLight);
		emailField = (EditText)findViewById(R.id.email_field);
		emailField.setTypeface(robotoLight);
		emailErrorIcon = (ImageView)findViewById(R.id.email_error_icon);
		passwordField = (EditText)findViewById(R.id.password_field);
		passwordField.setTypeface(robotoLight);
		
		continueButton = (Button)findViewById(R.id.continue_button);
		continueButton.setTypeface(robotoMedium);
		keyboardOverlay = findViewById(R.id.keyboard_overlay);
		
		emailErrorText = (TextView)findViewById(R.id.email_error_text);
		passwordErrorText = (TextView)findViewById(R.id.password_error_text);
		
		emailErrorText.setTypeface(robotoLight);
		passwordErrorText.setTypeface(robotoLight);
		
		emailField.addTextChangedListener(this);
		passwordField.addTextChangedListener(this);
		firstNameField.addTextChangedListener(this);
		lastNameField.addTextChangedListener(this);

		Intent intent = getIntent();
		// A saved state takes precedence over the intent, so after recreation the screen uses the
		// values saved in onSaveInstanceState rather than the launching extras.
		if (savedInstanceState != null) {
			session = (Session)savedInstanceState.getSerializable("extra_session");
			facebookFirstName = savedInstanceState.getString("first_name");
			facebookLastName = savedInstanceState.getString("last_name");
			facebookToken = savedInstanceState.getString("fb_token");
			registerPage = savedInstanceState.getString("register_page");
			calendar = (Calendar)savedInstanceState.getSerializable("calendar_timeout");
			// Checks the timeout at once against the time saved with the state, so a screen
			// restored too late can leave before it is used.
			applyLoginResult();
		} else {
			session = (Session)intent.getSerializableExtra("extra_session");
			facebookFirstName = intent.getStringExtra("first_name");
			facebookLastName = intent.getStringExtra("last_name");
			facebookToken = intent.getStringExtra("fb_token");
			registerPage = intent.getStringExtra("register_page");
			// A fresh launch starts the timeout window now.
			calendar = Calendar.getInstance();
		}

        facebookLoginButton.setVisibility(View.VISIBLE);
		headerLayout.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        SpannableBuilder.setColoredText(this, bottomSignUpButton, getString(R.string.already_user_question) + " ", getString(R.string.already_user_action));
        SpannableBuilder.setColoredText(this, floatingSignUpButton, getString(R.string.already_user_question) + " ", getString(R.string.already_user_action));
        ((RelativeLayout.LayoutParams)formContainer.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.bottom_sign_up_button);
        
        // Pre-fill applies only when all three Facebook values are non-empty. The names are then
        // locked against editing and focus moves to email, the first field left to the user.
        if (facebookFirstName != null && !facebookFirstName.equals("") && facebookLastName != null && !facebookLastName.equals("") && facebookToken != null && !facebookToken.equals("")) {
        	firstNameField.setText(facebookFirstName);
        	lastNameField.setText(facebookLastName);
        	firstNameField.setEnabled(false);
        	lastNameField.setEnabled(false);
        	emailField.requestFocus();
        }
        
        // Converts 150 dp to pixels; on a screen with density 2.0 the threshold is 300 px.
        final int threshold = (int) (150 * displayMetrics.density);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Verification runs when email loses focus, only for non-empty text and only until
                // an address has been verified. pendingCreateAccount is not set here, so success
                // just marks the email verified.
                if (!hasFocus) {
                    currentEmail = AccentStripper.getTrimmedText(emailField);
                    if (currentEmail != null && !currentEmail.equals("") && !emailVerified) {
                        verifyEmail(currentEmail);
                    }
                }
            }
        });

        final View contentRoot = findViewById(R.id.content_root);
        ViewTreeObserver observer = contentRoot.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The gap between the root view and the content is taken as the keyboard height.
                // With a root of 1920 px and content of 1200 px the gap is 720, above a 300 px
                // threshold, so the floating button and overlay replace the bottom button.
                int heightDiff = contentRoot.getRootView().getHeight() - contentRoot.getHeight();
                if (heightDiff > threshold) { // if more than threshold pixels, its probably a keyboard...
                    bottomSignUpButton.setVisibility(View.GONE);
                    floatingSignUpButton.setVisibility(View.VISIBLE);
                    keyboardOverlay.setVisibility(View.VISIBLE);
                } else {
                    bottomSignUpButton.setVisibility(View.VISIBLE);
                    floatingSignUpButton.setVisibility(View.GONE);
                    keyboardOverlay.setVisibility(View.GONE);
                }
            }
        });
    }
	
	public void onFacebookClick(View view) {
		// Go back and login with facebook
		hideKeyboard();
		Intent intent = new Intent();
		// Returns no session, only the flag, so the caller handles the Facebook login itself.
		intent.putExtra("register_facebook", true);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The session is read from the returned intent before the base class handles the result.
		session = (Session)data.getSerializableExtra("extra_session");
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void applyLoginResult(){
		Calendar calendar = Calendar.getInstance();
		// The configured value is read as minutes and converted to milliseconds; a value of 30
		// gives 1,800,000 ms.
		long minutes = ApiConfig.maxAttempts;
		long milliseconds = TimeUnit.MILLISECONDS.convert(minutes, TimeUnit.MINUTES);
		
		if ((calendar.getTime().getTime() - this.calendar.getTime().getTime()) >= milliseconds
				&& session.getCart() != null && session.getCart().cartItemsQuantity() > 0) {
			// Timed out with items in the cart: leave this screen
			onBackPressed();
		} else {
			// When the screen stays, the window restarts from now, so only the time since the last
			// resume or restore counts.
			this.calendar = Calendar.getInstance();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume; after a restore it runs right after the check in onCreate, which
		// has just reset the window, so the gap measured here is close to zero.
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
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only replaces the stored intent; the extras are read in onCreate, so they are not
		// applied again here.
		setIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels each task started here together with its progress dialog when the activity is
		// destroyed.
		if (registerTask != null) {
			registerTask.cancelDialog();
			registerTask.cancel(true);
		}
		if (verifyEmailTask != null) {
			verifyEmailTask.cancelDialog();
			verifyEmailTask.cancel(true);
		}
	}
	
	private boolean isFormValid() {
		// Requires a valid email and a password of at least 6 characters as typed, untrimmed;
		// "abc12" fails and "abc123" passes.
		return (EmailValidator.isValid(emailField) && 
				passwordField.getText().toString().length() >= 6); 
	}
	
	public void onCreateAccountClick(View v) {
		attemptCreateAccount();
	}
	
	@SuppressWarnings("deprecation")
	private void attemptCreateAccount() {
		// Verify the email first
		if (!emailVerified) {
			// Every attempt with an unverified email goes through verification first, even with an
			// empty field; the form checks below run only after emailVerified becomes true.
			pendingCreateAccount = true;
			currentEmail = AccentStripper.getTrimmedText(emailField);
			verifyEmail(currentEmail);
		} else {
			// formFilled catches empty fields and isFormValid catches bad ones, so a form with all
			// fields filled but a 4-character password reaches the else branch and marks only the
			// password.
			if (formFilled) { // all form fields are filled
				if (isFormValid()) { // fields are valid
					AnalyticsTracker.getInstance().trackEmailRegistration(getApplicationContext());
					firstNameField.setBackgroundResource(R.drawable.edit_text_background);
					lastNameField.setBackgroundResource(R.drawable.edit_text_background);
					emailField.setBackgroundResource(R.drawable.edit_text_background);
					emailErrorText.setVisibility(View.INVISIBLE);
					passwordField.setBackgroundResource(R.drawable.edit_text_background);
					passwordErrorText.setVisibility(View.INVISIBLE);
					registerUser();
				} else {
					// Each of the two fields is marked or cleared independently, so fixing one and
					// pressing again clears that field's error while keeping the other.
					EventTracker.getInstance().trackLogin(session, this, "register", false, registerPage);

					if (passwordField.getText().toString().length() < 6) {
						passwordField.setBackgroundResource(R.drawable.edit_text_error_background);
						passwordErrorText.setVisibility(View.VISIBLE);
					} else {
						passwordField.setBackgroundResource(R.drawable.edit_text_background);
						passwordErrorText.setVisibility(View.INVISIBLE);
					}
					
					if (!EmailValidator.isValid(emailField)) {
						emailErrorIcon.setVisibility(View.VISIBLE);
						emailField.setBackgroundResource(R.drawable.edit_text_error_background);
						emailErrorText.setVisibility(View.VISIBLE);
					} else {
						emailField.setBackgroundResource(R.drawable.edit_text_background);
						emailErrorText.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// Set before dialog 60 opens, so its dismiss listener brings the keyboard back.
				showingDialog = true;
				hideKeyboard();
				passwordErrorText.setVisibility(View.INVISIBLE);
				emailErrorText.setVisibility(View.INVISIBLE);
				emailErrorIcon.setVisibility(View.GONE);
				dialogMessage = getString(R.string.empty_fields_error);
				showDialog(60);
				
				// Fields are checked bottom to top and each empty one requests focus, so the last
				// request wins: with email and first name empty, focus ends on first name.
				if (AccentStripper.isEmptyText(passwordField)) {
					passwordField.setBackgroundResource(R.drawable.edit_text_error_background);
					passwordField.requestFocus();
				} else {
					passwordField.setBackgroundResource(R.drawable.edit_text_background);
				}
				// The email field is marked only when it is empty.
				if (AccentStripper.isEmptyText(emailField)) {
					emailField.setBackgroundResource(R.drawable.edit_text_error_background);
					emailField.requestFocus();
				} else {
					emailField.setBackgroundResource(R.drawable.edit_text_background);
				}

				if (AccentStripper.isEmptyText(lastNameField)) {
					lastNameField.setBackgroundResource(R.drawable.edit_text_error_background);
					lastNameField.requestFocus();
				} else {
					lastNameField.setBackgroundResource(R.drawable.edit_text_background);
				}
				if (AccentStripper.isEmptyText(firstNameField)) {
					firstNameField.setBackgroundResource(R.drawable.edit_text_error_background);
					firstNameField.requestFocus();
				} else {
					firstNameField.setBackgroundResource(R.drawable.edit_text_background);
				}
			}
		}
	}
	
	private void showKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			// SHOW_FORCED is used so the keyboard opens even though it was closed explicitly by
			// hideKeyboard.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}
	
	private void hideKeyboard() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any view in the window gives a usable token; the email field is used because it
			// always exists in this layout.
			inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);			
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}
	
	private void updateFormFilled() {
		// Whitespace-only text counts as empty, so "   " in any field keeps formFilled false.
		if (emailField.getText().toString().trim().equals("")
				|| passwordField.getText().toString().trim().equals("")
				|| lastNameField.getText().toString().trim().equals("")
				|| firstNameField.getText().toString().trim().equals("")) {
			formFilled = false;
		} else {
			formFilled = true;
		}
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// Runs for all four watched fields, so formFilled is always up to date before a create
		// attempt reads it.
		updateFormFilled();
		if (emailErrorText.getVisibility() == View.VISIBLE &&  EmailValidator.isValid(emailField)) {
			emailErrorText.setVisibility(View.INVISIBLE);
			emailErrorIcon.setVisibility(View.GONE);
			emailField.setBackgroundResource(R.drawable.edit_text_background);
		}
		
		// Length above 5 is the same limit as the length of at least 6 in isFormValid, so the
		// error clears exactly when the password would pass.
		if (passwordErrorText.getVisibility() == View.VISIBLE && passwordField.getText().length() > 5) {
			passwordErrorText.setVisibility(View.INVISIBLE);
			passwordField.setBackgroundResource(R.drawable.edit_text_background);
		}
		// A visible error keeps its error background; only a field without a shown message is
		// reset when it gets text.
		if (!AccentStripper.isEmptyText(emailField) && 
				emailErrorText.getVisibility() != View.VISIBLE) {
			emailField.setBackgroundResource(R.drawable.edit_text_background);
		}
		if (!AccentStripper.isEmptyText(passwordField) && 
				passwordErrorText.getVisibility() != View.VISIBLE) {
			passwordField.setBackgroundResource(R.drawable.edit_text_background);
		}
		if (!AccentStripper.isEmptyText(lastNameField)) {
			lastNameField.setBackgroundResource(R.drawable.edit_text_background);
		}
		if (!AccentStripper.isEmptyText(firstNameField)) {
			firstNameField.setBackgroundResource(R.drawable.edit_text_background);
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	public void onCancelEmailClick(View v) {
		emailErrorText.setVisibility(View.INVISIBLE);
		emailField.setBackgroundResource(R.drawable.edit_text_background);
		// Clearing the text triggers onTextChanged, which sets formFilled to false again.
		emailField.setText("");
		emailErrorIcon.setVisibility(View.GONE);
		emailField.requestFocus();
	}
	
	public void onAlreadyUserClick(View v) {
		// Finishes with result code 29 and an empty intent, so the caller can tell this case apart
		// from RESULT_OK and from the back action.
		setResult(29, new Intent());
		finish();
	}
	
	/**
	 * Values are trimmed before sending. The id passed is the country id when a city is
	 * selected, otherwise the stored city id.
	 */
	private void registerUser() {
		hideKeyboard();
		// Registration runs with a NORMAL progress dialog, while verification uses NONE, so only
		// the final request blocks the screen.
		registerTask = new RegisterUpdateUserTask(this, false, JSONClient.DialogType.NORMAL);
	    registerTask.setCallback(registerCallback);
	    firstName = AccentStripper.getTrimmedText(firstNameField);
	    lastName = AccentStripper.getTrimmedText(lastNameField);
	    email = AccentStripper.getTrimmedText(emailField);
	    password = AccentStripper.getTrimmedText(passwordField);
	    // Tracked as started before the request, so each attempt is followed by a completed or
	    // failed event from the callback.
	    GtmEventTracker.getInstance().trackRegistration(getApplicationContext(), session, "started", "email", appVersionName);
	    if (session.getSelectedCity() != null) {
	    	registerTask.execute(email, password, firstName, lastName, appVersionName, session.returnCountryId(), facebookToken);
		} else {
			registerTask.execute(email, password, firstName, lastName, appVersionName, AppPreferences.getCityId(getApplicationContext()), facebookToken);
		}
	    
	}
	
	private void verifyEmail(String email) {
		// A new task is created for each check, and the field holds only the latest one, which
		// onDestroy cancels.
		verifyEmailTask = new VerifyEmailTask(this, JSONClient.DialogType.NONE);
		verifyEmailTask.setCallback(verifyEmailCallback);
		verifyEmailTask.execute(email);
	}
	
	public void startTracking() {
		// Return the session (now a logged in user) to the caller
		Intent intent = new Intent();
		// The session now holds the registered user; register_facebook false tells the caller this
		// was an email sign-up.
		intent.putExtra("extra_session", session);
		intent.putExtra("register_facebook", false);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		hideKeyboard();
		// Result 0 is RESULT_CANCELED, so the caller gets no session.
		setResult(0, new Intent());
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Removes dialog 60 so it is not saved and restored with the instance state.
		removeDialog(60);
		Calendar c = Calendar.getInstance();
		savedInstanceState.putSerializable("calendar_timeout", c);
		// The save time becomes both the stored timeout start and the current one, so the time
		// spent in the background is measured from this point.
		calendar = c;
		savedInstanceState.putSerializable("extra_session", session);
		savedInstanceState.putString("first_name", facebookFirstName);
		savedInstanceState.putString("last_name", facebookLastName);
		savedInstanceState.putString("register_page", registerPage);
		savedInstanceState.putString("fb_token", facebookToken);

		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (115 == id) {
			// Re-captures the reference on every show of dialog 115, so the button listeners
			// dismiss the dialog instance actually on screen.
			emailVerifyDialog = dialog;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (60 == id) {
			// The base call's return value is discarded; the shared infoDialog field is used
			// instead, with a dismiss listener added that reopens the keyboard.
			super.onCreateDialog(id);
			infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if (showingDialog) {
						showingDialog = false;
						showKeyboard();
					}
				}
			});
			dialog = infoDialog;
		} else if (115 == id) {
			// Built once per managed id and reused by later showDialog(115) calls, with the
			// keyboard hidden while it is open.
			showingDialog = true;
			hideKeyboard();
			emailVerifyDialog = new Dialog(this);
			emailVerifyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			emailVerifyDialog.setContentView(R.layout.dialog_verify_email);
			
    		TextView message1Text = (TextView)emailVerifyDialog.findViewById(R.id.verify_email_title);
    		message1Text.setTypeface(robotoMedium);
    		TextView message2Text = (TextView)emailVerifyDialog.findViewById(R.id.verify_email_message);
    		message2Text.setTypeface(robotoRegular);
    		TextView emailText = (TextView)emailVerifyDialog.findViewById(R.id.verify_email_address);
    		emailText.setTypeface(robotoMedium);
    		emailText.setText(currentEmail);
			
			Button cancelButton = (Button)emailVerifyDialog.findViewById(R.id.verify_email_cancel_button);
			cancelButton.setTypeface(robotoRegular);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel rejects the address: it stays unverified and the field is marked, so
					// the next create attempt verifies again.
					emailVerifyDialog.dismiss();
					emailVerified = false;
                    emailField.setBackgroundResource(R.drawable.edit_text_error_background);
					emailField.requestFocus();
				}
			});
			Button sendButton = (Button)emailVerifyDialog.findViewById(R.id.verify_email_send_button);
			sendButton.setTypeface(robotoRegular);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Send accepts the address the server reported as invalid and resumes any
					// pending create, like a valid result does.
					emailVerifyDialog.dismiss();
					emailVerified = true;
					emailField.setBackgroundResource(R.drawable.edit_text_background);
					// if this was instigated by an create account pressed, automatically progress to create
					if (pendingCreateAccount) {
						pendingCreateAccount = false;
						attemptCreateAccount();
					}
				}
			});
			emailVerifyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					// Reopens the keyboard only if showingDialog is still set, so a second dismiss
					// does nothing.
					if (showingDialog) {
						showingDialog = false;
						showKeyboard();
					}
				}
			});
			dialog = emailVerifyDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public void onTrackingFinished() {
		// Calls registerUser directly, so the flag and field checks in attemptCreateAccount are
		// not run again on this path.
		registerUser();
	}

}
