/*
 * Changes the logged-in user's password. onSavePasswordClick validates the three fields,
 * changePassword sends the new and current passwords through ChangeUserPasswordTask, and
 * changePasswordCallback reports the outcome to the event tracker and either closes the screen or
 * shows a message. If the last service call has expired, the app is initialised first.
 * onTrackingFinished then repeats the request because lastTaskName still names it. The session is
 * handed in by intent or saved state and handed back unchanged with either result, since no
 * password is kept in it.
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
import com.privodex.services.usermanager.ChangeUserPasswordResult;
import com.privodex.services.usermanager.ChangeUserPasswordTask;
import com.privodex.utils.AppPreferences;

import unnamed.R;
import unnamed.EventTracker;

/**
 * Changes the logged-in user's password: the current one, then the new one twice (at least 6
 * characters). A change the server accepts returns RESULT_OK with the session to the settings
 * screen; back returns RESULT_CANCELED.
 */
public class UserChangePasswordActivity extends BaseActivity {

	ViewGroup rootLayout;
	EditText currentPasswordField, newPasswordField, confirmPasswordField;
	TextView errorText;
	Button saveButton;

	/**
	 * Kept so onDestroy can close its dialog and cancel it if the screen goes away during the
	 * request.
	 */
	private ChangeUserPasswordTask changePasswordTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_change_password);

		rootLayout = (ViewGroup) findViewById(R.id.change_password_root);
		setupCustomActionBar(getString(R.string.settings_my_password), false, rootLayout, false);

		currentPasswordField = (EditText) findViewById(R.id.change_password_current_field);
		currentPasswordField.setTypeface(robotoLight);
		newPasswordField = (EditText) findViewById(R.id.change_password_new_field);
		newPasswordField.setTypeface(robotoLight);
		confirmPasswordField = (EditText) findViewById(R.id.change_password_confirm_field);
		confirmPasswordField.setTypeface(robotoLight);
		errorText = (TextView) findViewById(R.id.change_password_error_text);
		errorText.setTypeface(robotoLight);
		saveButton = (Button) findViewById(R.id.change_password_save_button);
		saveButton.setTypeface(robotoMedium);

		// A recreated screen takes the session from its saved state instead of the launching
		// intent.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
		} else {
			session = (Session) getIntent().getSerializableExtra("extra_session");
		}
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
		if (changePasswordTask != null) {
			changePasswordTask.cancelDialog();
			changePasswordTask.cancel(true);
		}
	}

	/**
	 * Stops at the first failed check, in this order: empty current password, new password shorter
	 * than 6 characters, then new and confirmation that differ. The keyboard is hidden and the
	 * request sent only when all three pass.
	 */
	public void onSavePasswordClick(View view) {
		errorText.setVisibility(View.INVISIBLE);
		String newPassword = newPasswordField.getText().toString();
		// The length check comes first, so a short pair reports only the length error.
		if (currentPasswordField.getText().toString().length() == 0) {
			errorText.setText(getString(R.string.empty_fields_error));
			errorText.setVisibility(View.VISIBLE);
		} else if (newPassword.length() < 6) {
			errorText.setText(getString(R.string.error_password_too_short));
			errorText.setVisibility(View.VISIBLE);
		} else if (!newPassword.equals(confirmPasswordField.getText().toString())) {
			errorText.setText(getString(R.string.error_passwords_not_matching));
			errorText.setVisibility(View.VISIBLE);
		} else {
			hideKeyboard();
			changePassword();
		}
	}

	private void changePassword() {
		// Set before the expiry check, so a repeat after initialisation, from onTrackingFinished
		// or onRefreshToken, knows to call this method again.
		lastTaskName = "mTaskChangeUserPassword";
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			changePasswordTask = new ChangeUserPasswordTask(this, DialogType.NORMAL);
			changePasswordTask.setCallback(changePasswordCallback);
			// The task takes the new password first and the current one second. Both are read from
			// the fields at send time, so a repeat after initialisation sends whatever the fields
			// hold then.
			changePasswordTask.execute(newPasswordField.getText().toString(), currentPasswordField.getText().toString());
		}
	}

	private ServiceTaskCallback<ChangeUserPasswordResult> changePasswordCallback = new ServiceTaskCallback<ChangeUserPasswordResult>() {

		@Override
		public void onSuccess(ChangeUserPasswordResult result) {
			// A response code of 0 records a failed change and logs the event; no message appears
			// and the screen stays open.
			if (result != null && result.responseCode == 0) {
				EventTracker.getInstance().trackChangePassword(session, getApplicationContext(), false);
				logEvent("ChangePassword", "");
			} else if (result != null && result.responseCode == 200) {
				// Code 200 records a successful change and returns the session with RESULT_OK.
				EventTracker.getInstance().trackChangePassword(session, getApplicationContext(), true);
				Intent resultIntent = new Intent();
				resultIntent.putExtra("extra_session", session);
				setResult(RESULT_OK, resultIntent);
				finish();
			} else {
				// The server refused the current password.
				EventTracker.getInstance().trackChangePassword(session, getApplicationContext(), false);
				errorText.setText(getString(R.string.invalid_credentials));
				errorText.setVisibility(View.VISIBLE);
				// Focus goes back to the current password, the field the server's refusal
				// concerns.
				currentPasswordField.requestFocus();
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
			// lastTaskName is unchanged, so the change is sent again once initialisation finishes.
			initApplication();
		}
	};

	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The window token of any field in the window closes the keyboard, whichever field has
			// focus.
			imm.hideSoftInputFromWindow(newPasswordField.getWindowToken(), 0);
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
		// Only this screen's request is repeated; a different task name leaves the screen as it
		// is.
		if (lastTaskName.equals("mTaskChangeUserPassword")) {
			changePassword();
		}
	}
}
