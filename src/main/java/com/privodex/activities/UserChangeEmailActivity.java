/*
 * Changes the logged-in user's email address in three steps. onSaveEmailClick checks the two
 * fields on the device, changeEmail sends the trimmed address and the password through
 * ChangeUserEmailTask, and changeEmailCallback turns the server's answer into either a finished
 * screen or a message under the fields. When the last service call has expired, changeEmail
 * initialises the app instead of sending. onTrackingFinished, which runs once that is done, then
 * calls changeEmail again because lastTaskName still names this request. The session is the only
 * state passed in and out; it travels in the intent, the saved instance state and each result
 * intent.
 */
package com.privodex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privodex.model.Session;
import com.privodex.services.core.JSONClient.DialogType;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.usermanager.ChangeUserEmailResult;
import com.privodex.services.usermanager.ChangeUserEmailTask;
import com.privodex.utils.AccentStripper;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.EmailValidator;

import unnamed.R;

/**
 * Changes the logged-in user's email: the new address and the password to confirm it. A change
 * the server accepts is written to the session, which goes back to the settings screen with
 * RESULT_OK; back returns RESULT_CANCELED.
 */
public class UserChangeEmailActivity extends BaseActivity {

	ViewGroup rootLayout;
	TextView currentEmailText, errorText;
	EditText newEmailField, passwordField;
	Button saveButton;

	/**
	 * The trimmed address that was sent. The success branch stores this value instead of reading
	 * the field again, because the user could edit the field while the request runs.
	 */
	private String newEmail;
	/**
	 * Kept so onDestroy can close its dialog and cancel it if the screen goes away during the
	 * request.
	 */
	private ChangeUserEmailTask changeEmailTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_change_email);

		rootLayout = (ViewGroup) findViewById(R.id.change_email_root);
		setupCustomActionBar(getString(R.string.settings_my_email), false, rootLayout, false);

		currentEmailText = (TextView) findViewById(R.id.change_email_current_text);
		currentEmailText.setTypeface(robotoRegular);
		newEmailField = (EditText) findViewById(R.id.change_email_new_field);
		newEmailField.setTypeface(robotoLight);
		passwordField = (EditText) findViewById(R.id.change_email_password_field);
		passwordField.setTypeface(robotoLight);
		errorText = (TextView) findViewById(R.id.change_email_error_text);
		errorText.setTypeface(robotoLight);
		saveButton = (Button) findViewById(R.id.change_email_save_button);
		saveButton.setTypeface(robotoMedium);

		// A recreated screen takes the session from its saved state, which can differ from the one
		// in the launching intent.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
		} else {
			session = (Session) getIntent().getSerializableExtra("extra_session");
		}

		currentEmailText.setText(session.getUserEmail());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		removeDialog(60);
		outState.putSerializable("extra_session", session);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (changeEmailTask != null) {
			changeEmailTask.cancelDialog();
			changeEmailTask.cancel(true);
		}
	}

	public void onSaveEmailClick(View view) {
		// Clears the previous attempt's message; INVISIBLE keeps the view's space, so the fields
		// do not move.
		errorText.setVisibility(View.INVISIBLE);
		// The email format is checked before the password. With both wrong, only the email message
		// shows and the email field takes focus.
		if (!EmailValidator.isValidEmail(newEmailField)) {
			errorText.setText(getString(R.string.error_invalid_email));
			errorText.setVisibility(View.VISIBLE);
			newEmailField.requestFocus();
		} else if (passwordField.getText().toString().length() == 0) {
			errorText.setText(getString(R.string.empty_fields_error));
			errorText.setVisibility(View.VISIBLE);
			passwordField.requestFocus();
		} else {
			hideKeyboard();
			newEmail = AccentStripper.getTrimmedText(newEmailField);
			changeEmail();
		}
	}

	private void changeEmail() {
		// Set before the expiry check, so a repeat after initialisation, from onTrackingFinished
		// or onRefreshToken, knows which request to send again.
		lastTaskName = "mTaskChangeUserEmail";
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			changeEmailTask = new ChangeUserEmailTask(this, DialogType.NORMAL);
			changeEmailTask.setCallback(changeEmailCallback);
			changeEmailTask.execute(newEmail, passwordField.getText().toString());
		}
	}

	private ServiceTaskCallback<ChangeUserEmailResult> changeEmailCallback = new ServiceTaskCallback<ChangeUserEmailResult>() {

		@Override
		public void onSuccess(ChangeUserEmailResult result) {
			// A response code of 0 only logs the event: no message appears and the screen stays
			// open with the fields as typed.
			if (result != null && result.responseCode == 0) {
				logEvent("ChangeEmail", "");
			} else if (result != null && result.responseCode == 200) {
				// Code 200 is an accepted change. The session gets the new address before it is
				// returned with RESULT_OK.
				session.setUserEmail(newEmail);
				Intent resultIntent = new Intent();
				resultIntent.putExtra("extra_session", session);
				setResult(RESULT_OK, resultIntent);
				finish();
			} else if (result != null && "USR_EXISTING_EMAIL".equals(result.msg)) {
				errorText.setText(getString(R.string.existing_email_error));
				errorText.setVisibility(View.VISIBLE);
				newEmailField.requestFocus();
			} else if (result != null && "USR_INVALID_EMAIL".equals(result.msg)) {
				errorText.setText(getString(R.string.error_invalid_email));
				errorText.setVisibility(View.VISIBLE);
				newEmailField.requestFocus();
			} else {
				// The server refused the password.
				errorText.setText(getString(R.string.invalid_credentials));
				errorText.setVisibility(View.VISIBLE);
				passwordField.requestFocus();
			}
		}

		@Override
		public void onFail() {
			try {
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRefreshToken() {
			// lastTaskName is unchanged, so the same change is sent again once initialisation
			// finishes.
			initApplication();
		}
	};

	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any failure to hide the keyboard is printed and ignored, so saving or leaving goes
			// on.
			imm.hideSoftInputFromWindow(newEmailField.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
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
		hideKeyboard();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("extra_session", session);
		setResult(RESULT_CANCELED, resultIntent);
		finish();
	}

	@Override
	public void onTrackingFinished() {
		if (lastTaskName.equals("mTaskChangeUserEmail")) {
			changeEmail();
		}
	}
}
