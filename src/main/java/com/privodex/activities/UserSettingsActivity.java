/*
 * Lets a user edit profile settings: Facebook auto-share, mobile number, email and push newsletter
 * and review-reminder flags, and the app language. The editable values live in settingsValues, six
 * slots in a fixed order built from the session or restored from the saved bundle; switches and
 * the mobile dialog write into that list, and the session is only updated from it when the user
 * leaves through onBackPressed. Password and email changes run in child activities whose returned
 * session replaces the current one. The language dialog changes the locale in place, relabels the
 * screen and reports the change to the caller through a result extra.
 */
package com.privodex.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privodex.model.Session;
import com.privodex.utils.AppPreferences;

import java.util.ArrayList;

import unnamed.R;
import unnamed.AppboyTracker;
import unnamed.MobileNumberDialogFragment;

public class UserSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, MobileNumberDialogFragment.OnMobileChangedListener {

	ViewGroup toolbarContainer;

	private SwitchCompat facebookSwitch;
	private SwitchCompat newsletterSwitch;
	private SwitchCompat reviewReminderSwitch;
	private SwitchCompat pushNewsletterSwitch;
	private SwitchCompat pushReviewSwitch;

	private TextView newsletterLabel;
	private TextView reviewReminderLabel;
	private TextView pushReviewLabel;
	private TextView languageTitleLabel;
	private TextView facebookLabel;
	private TextView pushNewsletterLabel;
	private TextView publicProfileLabel;
	private TextView titleText;
	private TextView passwordLabel;
	private TextView emailLabel;
	private TextView privacyLabel;
	private TextView notificationsLabel;

	private TextView mobileSectionLabel;
	private TextView mobileValueText;
	private TextView languageValueText;

	RelativeLayout passwordRowLayout;
	private RelativeLayout emailRowLayout;
	private RelativeLayout smsRowLayout;
	// Order: facebook auto share, mobile, newsletter, review reminder, push newsletter, push review reminder
	ArrayList<Object> settingsValues;
	/**
	 * Becomes true once a language is picked in dialog 77; it is returned to the caller as
	 * language_changed and kept across recreation.
	 */
	boolean languageChanged;

	Dialog languageDialog2;

	MobileNumberDialogFragment phoneDialog;
	/**
	 * Last number reported by onMobileChanged; it is read only when phoneDialog is first created.
	 */
	String pendingMobile = "";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_settings);

		toolbarContainer = (ViewGroup) findViewById(R.id.toolbar_settings);
		setupCustomActionBar(getString(R.string.settings_title), false, toolbarContainer, false);

		Intent i = getIntent();
		// After recreation the edited values come back from the bundle, so unsaved switch changes
		// survive; the session is not consulted for them.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
			settingsValues = (ArrayList<Object>) savedInstanceState.getSerializable("settingsConfiguration");
			languageChanged = savedInstanceState.getBoolean("language_changed");
		}
		else {
			session = (Session) i.getSerializableExtra("extra_session");
			// Slots 0 and 2 to 5 hold Booleans and slot 1 the mobile String; the casts in this
			// class and in onBackPressed rely on that layout.
			settingsValues = new ArrayList<>();
			settingsValues.add(session.isUserFacebookAutoShare());
			settingsValues.add(session.getUserMobile());
			settingsValues.add(session.isUserReceivesNewsletter());
			settingsValues.add(session.isUserReceivesReviewReminder());
			settingsValues.add(session.isUserReceivesPushNewsletter());
			settingsValues.add(session.isUserReceivesPushReviewReminder());
		}

		titleText = (TextView) findViewById(R.id.tv_profile_settings);
		passwordLabel = (TextView) findViewById(R.id.tv_my_password);
		emailLabel = (TextView) findViewById(R.id.tv_my_email);
		emailRowLayout = (RelativeLayout) findViewById(R.id.rl_email);
		facebookLabel = (TextView) findViewById(R.id.tv_share_on);
		newsletterLabel = (TextView) findViewById(R.id.tv_newsletter);
		reviewReminderLabel = (TextView) findViewById(R.id.tv_review_reminder);
		languageTitleLabel = (TextView) findViewById(R.id.tv_language);
		pushNewsletterLabel = (TextView) findViewById(R.id.tv_push_notifications_newsletter);
		pushReviewLabel = (TextView) findViewById(R.id.tv_push_notifications_review_reminder);
		smsRowLayout = (RelativeLayout) findViewById(R.id.rl_mobile);
		mobileSectionLabel = (TextView) findViewById(R.id.tv_mobile);
		mobileValueText = (TextView) findViewById(R.id.tv_my_mobile);
		notificationsLabel = (TextView) findViewById(R.id.tv_notifications);
		privacyLabel = (TextView) findViewById(R.id.tv_privacy_settings);
		languageValueText = (TextView) findViewById(R.id.tv_language_selected);
		newsletterSwitch = (SwitchCompat) findViewById(R.id.switch_newsletter);
		reviewReminderSwitch = (SwitchCompat) findViewById(R.id.switch_review_reminder);
		pushNewsletterSwitch = (SwitchCompat) findViewById(R.id.switch_push_newsletter);
		pushReviewSwitch = (SwitchCompat) findViewById(R.id.switch_push_review_reminder);
		facebookSwitch = (SwitchCompat) findViewById(R.id.switch_facebook);

		titleText.setTypeface(robotoRegular);
		passwordLabel.setTypeface(robotoLight);
		emailLabel.setTypeface(robotoLight);
		facebookLabel.setTypeface(robotoRegular);
		newsletterLabel.setTypeface(robotoLight);
		reviewReminderLabel.setTypeface(robotoLight);
		languageTitleLabel.setTypeface(robotoRegular);
		pushNewsletterLabel.setTypeface(robotoLight);
		pushReviewLabel.setTypeface(robotoLight);
		mobileSectionLabel.setTypeface(robotoLight);
		mobileValueText.setTypeface(robotoLight);
		notificationsLabel.setTypeface(robotoLight);
		privacyLabel.setTypeface(robotoLight);
		languageValueText.setTypeface(robotoLight);

		passwordRowLayout = (RelativeLayout) findViewById(R.id.rl_password);
		// Users who can change their email get the email row instead of the password row;
		// otherwise the password row is shown and the email row keeps its layout visibility.
		if (session.isEmailModificationAvailable()) {
			emailRowLayout.setVisibility(RelativeLayout.VISIBLE);
			passwordRowLayout.setVisibility(RelativeLayout.GONE);
		} else {
			passwordRowLayout.setVisibility(RelativeLayout.VISIBLE);
		}

		// Each switch mirrors its slot in settingsValues; slot 1 is the mobile text and has no
		// switch.
		if((Boolean) settingsValues.get(0)) {
			facebookSwitch.setChecked(true);
		} else {
			facebookSwitch.setChecked(false);
		}
		if((Boolean) settingsValues.get(2)) {
			newsletterSwitch.setChecked(true);
		} else{
			newsletterSwitch.setChecked(false);
		}
		if((Boolean) settingsValues.get(3)) {
			reviewReminderSwitch.setChecked(true);
		} else {
			reviewReminderSwitch.setChecked(false);
		}
		if((Boolean) settingsValues.get(4)) {
			pushNewsletterSwitch.setChecked(true);
		} else{
			pushNewsletterSwitch.setChecked(false);
		}
		if((Boolean) settingsValues.get(5)) {
			pushReviewSwitch.setChecked(true);
		} else {
			pushReviewSwitch.setChecked(false);
		}

		// Listeners are attached only after the initial setChecked calls, so filling the switches
		// does not run startTracking.
		facebookSwitch.setOnCheckedChangeListener(this);
		reviewReminderSwitch.setOnCheckedChangeListener(this);
		newsletterSwitch.setOnCheckedChangeListener(this);
		pushNewsletterSwitch.setOnCheckedChangeListener(this);
		pushReviewSwitch.setOnCheckedChangeListener(this);

		mobileValueText.setText((String) settingsValues.get(1));
		//recupero config actual de idioma
		String langeuage = getResources().getConfiguration().locale.getLanguage();
		// Only "es" and "pt" are mapped; any other locale language leaves the text as the layout
		// defines it.
		if (langeuage.equals("es")) {
			languageValueText.setText(R.string.language_spanish);
		} else if (langeuage.equals("pt")) {
			languageValueText.setText(R.string.language_portuguese);
		}

		// With a selected city the session decides on SMS alone; without one the stored country is
		// checked, and any exception hides the row.
		if(session.getSelectedCity() != null) {
			if(session.isCountryEnableSMS()) {
				smsRowLayout.setVisibility(RelativeLayout.VISIBLE);
			}
		} else {
			try {
				if(session.isCountryEnableSMS(AppPreferences.getCountry(getApplicationContext()))) {
					smsRowLayout.setVisibility(RelativeLayout.VISIBLE);
				}
			} catch (Exception ex) {
				smsRowLayout.setVisibility(RelativeLayout.GONE);
				ex.printStackTrace();
			}
		}
	}


	@Override
	protected void onNewIntent(Intent i) {
		setIntent(i);
	}


	//////////////
	//
	// Override Activity Lifecycle methods.
	//
	//////////////

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	//////////////
	//
	// Click Handling
	//
	//////////////

	public void onChangePasswordClick(View v) {
		Intent i = new Intent(this, UserChangePasswordActivity.class);
		i.putExtra("extra_session", session);
		// Request code 42 is matched in onActivityResult to take back the session returned by the
		// password screen.
		startActivityForResult(i, 42);
	}

	public void onChangeEmailClick(View v) {
		Intent i = new Intent(UserSettingsActivity.this, UserChangeEmailActivity.class);
		i.putExtra("extra_session", session);
		// Request code 41 is matched in onActivityResult for the email screen's returned session.
		startActivityForResult(i, 41);
	}

	//////////////
	//
	// Activity Callbacks
	//
	//////////////

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check that the result was not only OK, but it was expected
		if (resultCode == RESULT_OK) {
			// Only an OK result for 41 or 42 replaces the session; other OK results are dropped,
			// and non-OK results go to the base class.
			if (requestCode == 41) {
				// Retrieve data from the intent
				session = (Session) data.getSerializableExtra("extra_session");
			} else if (requestCode == 42) {
				session = (Session) data.getSerializableExtra("extra_session");

			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case android.R.id.home:
				// app icon in action bar clicked
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		boolean valuesHasChanged = false;
		// The mobile counts as changed when the screen holds one that differs from the session's,
		// which is null for a user who has none yet.
		if(!settingsValues.get(0).equals(session.isUserFacebookAutoShare())
				|| (settingsValues.get(1) != null && !settingsValues.get(1).equals(session.getUserMobile()))
				|| !settingsValues.get(2).equals(session.isUserReceivesNewsletter())
				|| !settingsValues.get(3).equals(session.isUserReceivesReviewReminder())
				|| !settingsValues.get(4).equals(session.isUserReceivesPushNewsletter())
				|| !settingsValues.get(5).equals(session.isUserReceivesPushReviewReminder())) {
			valuesHasChanged = true;
		}
		// Example: switching the newsletter off sets slot 2 to false; while the session still says
		// true the flag is set and all six slots are copied into the session, including an
		// unchanged mobile.
		if(valuesHasChanged) {
			session.setUserFacebookAutoShare((Boolean) settingsValues.get(0));
			session.setUserMobile((String) settingsValues.get(1));
			session.setUserReceivesNewsletter((Boolean) settingsValues.get(2));
			session.setUserReceivesReviewReminder((Boolean) settingsValues.get(3));
			session.setUserReceivesPushNewsletter((Boolean) settingsValues.get(4));
			session.setUserReceivesPushReviewReminder((Boolean) settingsValues.get(5));
		}
		// The caller always gets RESULT_OK, plus flags telling whether settings or the language
		// changed.
		Intent result = new Intent();
		result.putExtra("extra_session", session);
		result.putExtra("somethingHasChanged", valuesHasChanged);
		result.putExtra("language_changed", languageChanged);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("extra_session", session);
		outState.putSerializable("settingsConfiguration", settingsValues);
		// Written as a Serializable but read in onCreate with getBoolean, which works because the
		// boxed value is a Boolean.
		outState.putSerializable("language_changed", languageChanged);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A change on any switch re-reads all five, so the handler does not need to know which one
		// fired.
		startTracking();
	}

	private void startTracking() {
		if(facebookSwitch.isChecked()) {
			settingsValues.set(0, true);
		} else {
			settingsValues.set(0, false);
		}
		if(newsletterSwitch.isChecked()) {
			settingsValues.set(2, true);
		} else {
			settingsValues.set(2, false);
		}
		if(reviewReminderSwitch.isChecked()) {
			settingsValues.set(3, true);
		} else {
			settingsValues.set(3, false);
		}
		// The push newsletter opt-in is sent to AppboyTracker on every switch change, not only
		// when this switch moves, and before the session is updated.
		if(pushNewsletterSwitch.isChecked()) {
			settingsValues.set(4, true);
			AppboyTracker.getInstance();
			AppboyTracker.setNewsletterOptin(this, true);
		} else {
			settingsValues.set(4, false);
			AppboyTracker.getInstance();
			AppboyTracker.setNewsletterOptin(this, false);
		}
		if(pushReviewSwitch.isChecked()) {
			settingsValues.set(5, true);
		} else {
			settingsValues.set(5, false);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// showDialog reuses a created dialog, so the button texts are set again each time it opens
		// to follow a language chosen meanwhile.
		if(77 == id) {
			languageDialog2 = dialog;
			((Button)languageDialog2.findViewById(R.id.btn_dialog_accept)).setText(getString(R.string.language_spanish));
			((Button)languageDialog2.findViewById(R.id.btn_dialog_cancel)).setText(getString(R.string.language_portuguese));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		// Language picker built on the generic dialog: accept means Spanish, cancel means
		// Portuguese and close only dismisses; title, message and separator are hidden, and it
		// cannot be dismissed by back or an outside tap.
		if (77 == id) {
			dialog = new Dialog(this);
			languageDialog2 = dialog;
			languageDialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
			languageDialog2.setCancelable(false);
			languageDialog2.setCanceledOnTouchOutside(false);
			languageDialog2.setContentView(R.layout.dialog_generic);

			TextView titleText = (TextView)languageDialog2.findViewById(R.id.tv_dialog_title);
			titleText.setVisibility(View.GONE);
			TextView messageText = (TextView)languageDialog2.findViewById(R.id.tv_dialog_message);
			messageText.setVisibility(View.GONE);
			View space = languageDialog2.findViewById(R.id.dialog_separator);
			space.setVisibility(View.GONE);

			Button acceptButton = (Button)languageDialog2.findViewById(R.id.btn_dialog_accept);
			acceptButton.setTypeface(robotoRegular);
			acceptButton.setText(getString(R.string.language_spanish));
			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The locale is changed before applyLanguage so that its getString and setText
					// calls resolve in the new language; the choice is then stored and flagged.
					AppPreferences.updateLocale(UserSettingsActivity.this.getBaseContext(), AppPreferences.getCityCode(getApplicationContext()), "es");
					applyLanguage("es");
					AppPreferences.setLanguage(getApplicationContext(), "es");
					languageChanged = true;
					languageDialog2.dismiss();
				}
			});

			Button cancelButton = (Button)languageDialog2.findViewById(R.id.btn_dialog_cancel);
			cancelButton.setTypeface(robotoRegular);
			cancelButton.setText(getString(R.string.language_portuguese));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppPreferences.updateLocale(UserSettingsActivity.this.getBaseContext(), AppPreferences.getCityCode(getApplicationContext()), "pt");
					applyLanguage("pt");
					AppPreferences.setLanguage(getApplicationContext(), "pt");
					languageChanged = true;
					languageDialog2.dismiss();
				}
			});

			Button cancelDialog = (Button)languageDialog2.findViewById(R.id.btn_dialog_close);
			cancelDialog.setTypeface(robotoRegular);
			cancelDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					languageDialog2.dismiss();
				}
			});

		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void applyLanguage(String languageCode) {
		// Every visible label is reset from its resource so the screen shows the new language
		// without being recreated; the push labels reuse the newsletter and review-reminder
		// strings.
		titleText.setText(R.string.settings_profile);
		passwordLabel.setText(R.string.settings_my_password);
		emailLabel.setText(R.string.settings_my_email);
		facebookLabel.setText(R.string.settings_share_on);
		newsletterLabel.setText(R.string.settings_newsletter);
		reviewReminderLabel.setText(R.string.settings_review_reminder);
		languageTitleLabel.setText(R.string.settings_language);
		pushNewsletterLabel.setText(R.string.settings_newsletter);
		pushReviewLabel.setText(R.string.settings_review_reminder);
		mobileSectionLabel.setText(R.string.settings_mobile);
		notificationsLabel.setText(R.string.settings_notifications);
		privacyLabel.setText(R.string.settings_privacy);
		if (languageCode.equals("es")) {
			languageValueText.setText(R.string.language_spanish);
		} else if (languageCode.equals("pt")) {
			languageValueText.setText(R.string.language_portuguese);
		}
		// The action bar title is rebuilt as well, since it was set from a string resolved in
		// onCreate.
		setupCustomActionBar(getString(R.string.settings_title), false, toolbarContainer, false);

	}

	public void onChangeNumberClick(View v) {
		applyLoginResult();
	}

	public void onLanguageClick(View v) {
		showDialog(77);
	}

	public void applyLoginResult() {
		// The fragment is created once and reused, so later calls keep the mobile it was built
		// with rather than the current pendingMobile.
		if(phoneDialog == null) {
			phoneDialog = MobileNumberDialogFragment.newInstance(session, pendingMobile, false);
		}
		// The fragment tag is the text "52".
		phoneDialog.show(getFragmentManager(), String.valueOf(52));

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard is forced open so the number can be typed at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onMobileChanged(String newMobile) {
		// An empty string means the number was removed: the display and slot 1 are cleared and SMS
		// is turned off on the session; any other value is stored and SMS turned on.
		if(newMobile.equals("")){
			pendingMobile = "";
			mobileValueText.setText("");
			session.setUserReceiveSMS(false);
			settingsValues.set(1, "");
		} else {
			pendingMobile = newMobile;
			settingsValues.set(1, newMobile);
			session.setUserReceiveSMS(true);
			mobileValueText.setText(newMobile);
		}
	}
}
