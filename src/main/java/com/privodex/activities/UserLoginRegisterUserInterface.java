/*
 * Lets a user sign in with Facebook or move on to the separate email login and sign-up screens,
 * and ends with a logged-in session. The email paths run in the child screens and come back
 * through onActivityResult. The Facebook path runs here: startFacebookLogin gets a Facebook token,
 * and loginWithFacebook sends it through LoginUserTask. loginCallback then either copies the user
 * into the session or sends an unknown user to sign-up, and loadSavedAddresses fetches the user's
 * addresses before finishLoggedIn decides where to go. A request that meets an expired service
 * call initialises the app first and is repeated from onTrackingFinished by lastTaskName, so each
 * request method sets that name before its check.
 */
package com.privodex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.privodex.model.Session;
import com.privodex.services.core.JSONClient.DialogType;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.usermanager.GetSavedAddressResult;
import com.privodex.services.usermanager.GetSavedAddressTask;
import com.privodex.services.usermanager.LoginUserResult;
import com.privodex.services.usermanager.LoginUserTask;
import com.privodex.utils.AppPreferences;

import java.util.Arrays;

import unnamed.R;
import unnamed.AnalyticsTracker;
import unnamed.AppboyTracker;
import unnamed.EventTracker;
import unnamed.ExperimentManager;
import unnamed.GtmEventTracker;

/**
 * The login-or-register chooser. It offers Facebook, email login (UserLoginActivity) and email
 * sign-up (UserRegisterActivity), moves between the last two as they ask (24 = register, 25 =
 * Facebook, 29 = already a user), and returns RESULT_OK with the logged-in session. Opened from a
 * review push (pushed_review, user_hash, order_hash) or a stamps link (pushed_stamp) it has no
 * caller to return to, so after the login it opens the review or the stamps screen itself.
 */
public class UserLoginRegisterUserInterface extends BaseActivity {

	ViewGroup rootLayout;
	TextView titleText;
	Button facebookButton, loginButton, registerButton;

	/**
	 * The source label passed to both child screens and to each login event. An intent extra or
	 * the saved state replaces this default.
	 */
	String registerPage = "Results";
	/**
	 * Adds the from-cart analytics events to the login and register clicks, and is passed on to
	 * the email login screen.
	 */
	boolean cameFromCart;
	boolean pushedReview, pushedStamp;
	String pushUserHash, pushOrderHash;
	/**
	 * The last Facebook token. It is saved with the instance state so a login repeated after
	 * initialisation, or on a recreated screen, still has it, and it goes to sign-up when no
	 * account exists yet.
	 */
	String facebookToken = "";

	/**
	 * Has to exist before any activity result arrives, because onActivityResult hands it every
	 * request code this screen does not handle itself.
	 */
	private CallbackManager callbackManager;
	private LoginUserTask loginTask;
	private GetSavedAddressTask savedAddressTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_login_register_user_interface);

		rootLayout = (ViewGroup) findViewById(R.id.login_register_root);
		setupCustomActionBar(getString(R.string.menu_login_register), false, rootLayout, false);

		titleText = (TextView) findViewById(R.id.login_register_title);
		titleText.setTypeface(robotoRegular);
		facebookButton = (Button) findViewById(R.id.login_register_facebook_button);
		facebookButton.setTypeface(robotoMedium);
		loginButton = (Button) findViewById(R.id.login_register_login_button);
		loginButton.setTypeface(robotoMedium);
		registerButton = (Button) findViewById(R.id.login_register_register_button);
		registerButton.setTypeface(robotoMedium);

		Intent intent = getIntent();
		// Only the session, the source label and the token come from saved state. The cart, push
		// and link flags are read from the intent each time, which a recreated activity still
		// returns from getIntent.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
			registerPage = savedInstanceState.getString("register_page");
			facebookToken = savedInstanceState.getString("fb_token");
		} else {
			session = (Session) intent.getSerializableExtra("extra_session");
			if (intent.getStringExtra("register_page") != null) {
				registerPage = intent.getStringExtra("register_page");
			}
		}
		// The push extras decide, in onBackPressed and finishLoggedIn, whether the screen returns
		// a result or opens the next screen itself.
		cameFromCart = intent.getBooleanExtra("came_from_cart", false);
		pushedReview = intent.getBooleanExtra("pushed_review", false);
		pushedStamp = intent.getBooleanExtra("pushed_stamp", false);
		pushUserHash = intent.getStringExtra("user_hash");
		pushOrderHash = intent.getStringExtra("order_hash");

		callbackManager = CallbackManager.Factory.create();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		removeDialog(60);
		outState.putSerializable("extra_session", session);
		outState.putString("register_page", registerPage);
		outState.putString("fb_token", facebookToken);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Either task may still be running, so both are cancelled and their dialogs closed.
		if (loginTask != null) {
			loginTask.cancelDialog();
			loginTask.cancel(true);
		}
		if (savedAddressTask != null) {
			savedAddressTask.cancelDialog();
			savedAddressTask.cancel(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (pushedReview || pushedStamp) {
			// Opened on a fresh task from a push or link: there is no caller, so the app starts at
			// home, which still has to initialise.
			Intent intent = new Intent(this, HomeActivity.class);
			intent.putExtra("extra_session", session);
			intent.putExtra("push_cancel_need_appinit", true);
			startActivity(intent);
			finish();
		} else {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("extra_session", session);
			setResult(RESULT_CANCELED, resultIntent);
			finish();
		}
	}

	//////////////
	//
	// Click handling
	//
	//////////////

	public void onFacebookLoginClick(View view) {
		startFacebookLogin();
	}

	public void onLoginClick(View view) {
		// The option event is always recorded; the from-cart event is recorded as well only when
		// the chooser was opened from the cart.
		AnalyticsTracker.getInstance().trackLoginOption(getApplicationContext());
		if (cameFromCart) {
			AnalyticsTracker.getInstance().trackLoginFromCart(getApplicationContext());
		}
		openLogin();
	}

	public void onRegisterClick(View view) {
		AnalyticsTracker.getInstance().trackRegistrationOption(getApplicationContext());
		if (cameFromCart) {
			AnalyticsTracker.getInstance().trackRegistrationFromCart(getApplicationContext());
		}
		openRegister("", "", "");
	}

	private void openLogin() {
		Intent intent = new Intent(this, UserLoginActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("register_page", registerPage);
		intent.putExtra("came_from_cart", cameFromCart);
		// Request 27: the email login screen, answered in onActivityResult.
		startActivityForResult(intent, 27);
	}

	/**
	 * Empty names and token open a plain email sign-up; with all three the register screen
	 * completes a Facebook sign-up.
	 */
	private void openRegister(String firstName, String lastName, String fbToken) {
		Intent intent = new Intent(this, UserRegisterActivity.class);
		intent.putExtra("extra_session", session);
		intent.putExtra("register_page", registerPage);
		intent.putExtra("first_name", firstName);
		intent.putExtra("last_name", lastName);
		intent.putExtra("fb_token", fbToken);
		// Request 28: the sign-up screen, answered in onActivityResult.
		startActivityForResult(intent, 28);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the email login screen, RESULT_OK brings the logged-in session, 24 asks to switch to
		// sign-up and 25 to Facebook. Any other result, such as plain back, leaves the chooser
		// showing.
		if (27 == requestCode) {
			if (RESULT_OK == resultCode) {
				session = (Session) data.getSerializableExtra("extra_session");
				finishLoggedIn();
			} else if (24 == resultCode) {
				openRegister("", "", "");
			} else if (25 == resultCode) {
				startFacebookLogin();
			}
		} else if (28 == requestCode) {
			// For the sign-up screen, RESULT_OK with register_facebook starts the Facebook login
			// again instead of taking a session. Result 29 means the user already has an account,
			// so the email login opens.
			if (RESULT_OK == resultCode) {
				if (data.getBooleanExtra("register_facebook", false)) {
					startFacebookLogin();
				} else {
					session = (Session) data.getSerializableExtra("extra_session");
					finishLoggedIn();
				}
			} else if (29 == resultCode) {
				openLogin();
			}
		} else if (!callbackManager.onActivityResult(requestCode, resultCode, data)) {
			// Anything else not taken by the Facebook login (which answers through the callback
			// registered in startFacebookLogin) goes to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The user is logged in and the session holds the user: return it, or go on to the screen a
	 * push or link asked for.
	 */
	private void finishLoggedIn() {
		if (pushedReview) {
			Intent intent;
			// The review opens only when the logged-in user's hash equals the push's user_hash. A
			// null hash on either side never matches and takes the else branch.
			if (session.getUserHash() != null && session.getUserHash().equals(pushUserHash)) {
				intent = new Intent(this, OrderReviewActivity.class);
				intent.putExtra("extra_session", session);
				intent.putExtra("push_received", true);
				intent.putExtra("user_hash", pushUserHash);
				intent.putExtra("order_hash", pushOrderHash);
				intent.putExtra("review_reminder_channel", "push");
			} else {
				// The order to review belongs to another account: the app starts normally.
				intent = new Intent(this, PedidosYaActivity.class);
				intent.putExtra("extra_session", session);
				intent.putExtra("is_deeplinking", true);
			}
			startActivity(intent);
			// finish() takes the chooser off the back stack, so back from the opened screen does
			// not return to it.
			finish();
		} else if (pushedStamp) {
			Intent intent = new Intent(this, UserStampsActivity.class);
			intent.putExtra("extra_session", session);
			intent.putExtra("pushed_stamp", true);
			startActivity(intent);
			finish();
		} else {
			// Opened normally, the chooser just hands the session back to its caller with
			// RESULT_OK.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("extra_session", session);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	//////////////
	//
	// Facebook login
	//
	//////////////

	private void startFacebookLogin() {
		// The callback is registered on the shared LoginManager right before each login. The
		// answer reaches facebookCallback when onActivityResult passes the result to
		// callbackManager.
		LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
		// Asks Facebook for the public profile and the email address, the two permissions the
		// login requests.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
	}

	private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			// Stored in the field before the request, because a repeat after initialisation and a
			// later sign-up both read it from there.
			facebookToken = loginResult.getAccessToken().getToken();
			loginWithFacebook();
		}

		@Override
		public void onCancel() {
			// A cancelled Facebook dialog only records a failed login; no message is shown.
			EventTracker.getInstance().trackLogin(session, getApplicationContext(), "facebook", false, registerPage);
		}

		@Override
		public void onError(FacebookException error) {
			GtmEventTracker.getInstance().trackFacebookLogin(getApplicationContext(), session, "failed", appVersionName);
			EventTracker.getInstance().trackLogin(session, getApplicationContext(), "facebook", false, registerPage);
			// A Facebook error sets dialogMessage to the login error before dialog 60 is shown.
			dialogMessage = getString(R.string.login_error);
			showDialog(60);
		}
	};

	private void loginWithFacebook() {
		// Set before the expiry check so onTrackingFinished repeats this login after
		// initialisation.
		lastTaskName = "mTaskLoginFacebookUser";
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			loginTask = new LoginUserTask(this, DialogType.NORMAL);
			loginTask.setCallback(loginCallback);
			// With a selected city, the session's returnCountryId value goes in the last position;
			// without one, the city id stored in preferences goes there. The other arguments are
			// the same in both calls.
			if (session.getSelectedCity() != null) {
				loginTask.execute(null, null, facebookToken, null, true, appVersionName, session.returnCountryId());
			} else {
				loginTask.execute(null, null, facebookToken, null, true, appVersionName, AppPreferences.getCityId(getApplicationContext()));
			}
		}
	}

	private ServiceTaskCallback<LoginUserResult> loginCallback = new ServiceTaskCallback<LoginUserResult>() {

		@Override
		public void onSuccess(LoginUserResult result) {
			onLoginResult(result);
		}

		@Override
		public void onFail() {
			try {
				// A failed request records a failed Facebook login before showing dialog 59;
				// anything thrown here is printed and ignored.
				GtmEventTracker.getInstance().trackFacebookLogin(getApplicationContext(), session, "failed", appVersionName);
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}

		public void onLoginResult(LoginUserResult result) {
			// Response code 0 records the failure in both trackers and logs the event, leaving the
			// chooser open with no message.
			if (result != null && result.responseCode == 0) {
				GtmEventTracker.getInstance().trackFacebookLogin(getApplicationContext(), session, "failed", appVersionName);
				logEvent("LoginUser", "");
				EventTracker.getInstance().trackLogin(session, getApplicationContext(), "facebook", false, registerPage);
			} else if (result != null && result.msg != null
					&& (result.msg.equals("USR_NOT_EXISTS") || result.msg.equals("USR_FACEBOOK_NO_MAIL"))) {
				// No account for this Facebook user yet: the sign-up form completes it, with the
				// names from Facebook and the token that links the account.
				Profile profile = Profile.getCurrentProfile();
				// The profile may be missing or lack a name. Each missing part becomes an empty
				// string, which the sign-up screen receives together with the token.
				String firstName = profile != null && profile.getFirstName() != null ? profile.getFirstName() : "";
				String lastName = profile != null && profile.getLastName() != null ? profile.getLastName() : "";
				openRegister(firstName, lastName, facebookToken);
			} else if (result != null && result.getUser() != null) {
				// A returned user means success. The API token, user hash and user id go to
				// preferences, and the user's fields are copied one by one into the session that
				// finishLoggedIn later returns.
				EventTracker.getInstance().trackLogin(session, getApplicationContext(), "facebook", true, registerPage);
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

				// Overwrites the false stored above with the server's new-user flag, so
				// preferences end up holding what the server reported.
				AppPreferences.setUserIsNew(getApplicationContext(), result.getUser().isNewUser());
				AppPreferences.setUserId(getApplicationContext(), result.getUser().getId());
				ExperimentManager.initExperiments(getApplicationContext());
				if (AppPreferences.isUsesAppboy(getApplicationContext())) {
					AppboyTracker.getInstance().identifyUser(UserLoginRegisterUserInterface.this, result.getUser(), true);
				}
				GtmEventTracker.getInstance().trackFacebookLogin(getApplicationContext(), session, "succeeded", appVersionName);
				// The addresses are fetched before leaving, so the returned session also holds the
				// saved locations.
				loadSavedAddresses();
			} else {
				// Any other answer, a null result included, records a failed login and shows the
				// login error.
				GtmEventTracker.getInstance().trackFacebookLogin(getApplicationContext(), session, "failed", appVersionName);
				EventTracker.getInstance().trackLogin(session, getApplicationContext(), "facebook", false, registerPage);
				dialogMessage = getString(R.string.login_error);
				showDialog(60);
			}
		}
	};

	private void loadSavedAddresses() {
		// Set before the expiry check so onTrackingFinished repeats the address request after
		// initialisation.
		lastTaskName = "mTaskGetMyLocations";
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			savedAddressTask = new GetSavedAddressTask(this, DialogType.NORMAL);
			savedAddressTask.setCallback(savedAddressCallback);
			// The same choice as in the login request: the session's returnCountryId value with a
			// selected city, otherwise the city id stored in preferences.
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
			// The login stands whether or not the addresses came back.
			if (result != null && result.responseCode != 0 && result.getAddress() != null && !result.getAddress().isEmpty()) {
				if (AppPreferences.isUsesAppboy(getApplicationContext())) {
					AppboyTracker.getInstance().setDeliveryAddresses(UserLoginRegisterUserInterface.this, result.getAddress());
				}
				session.setMyLocations(result.getAddress());
			} else if (result != null && result.responseCode == 0) {
				logEvent("GetLocations", "");
			}
			finishLoggedIn();
		}

		@Override
		public void onFail() {
			try {
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The login stands even though the addresses could not be loaded.
			finishLoggedIn();
		}

		@Override
		public void onRefreshToken() {
			// lastTaskName is still mTaskGetMyLocations, so the address request is repeated once
			// initialisation finishes.
			initApplication();
		}
	};

	@Override
	public void onTrackingFinished() {
		// Only this screen's two requests are repeated. Any other task name, including one left
		// over from before, changes nothing here.
		if (lastTaskName.equals("mTaskLoginFacebookUser")) {
			loginWithFacebook();
		} else if (lastTaskName.equals("mTaskGetMyLocations")) {
			loadSavedAddresses();
		}
	}
}
