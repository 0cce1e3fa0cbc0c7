/*
 * Checks the typed email locally, then sends it, trimmed and with accents stripped, through a
 * single RecoveryPasswordTask. The task's callback either switches the form for the sent text or
 * shows an error dialog. An expired last service call sends the request through initApplication,
 * and onTrackingFinished resends it when lastTaskName still names this request. The session only
 * passes through: it is read from the intent or the saved state and handed back when the screen
 * closes.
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
import com.privodex.services.usermanager.RecoveryPasswordResult;
import com.privodex.services.usermanager.RecoveryPasswordTask;
import com.privodex.utils.AccentStripper;
import com.privodex.utils.AppPreferences;
import com.privodex.utils.EmailValidator;

import unnamed.R;

/**
 * "Forgot password": the user types the account's email and the server mails a link to choose a
 * new password (the link opens UserResetPasswordActivity). The screen always hands its session
 * back with RESULT_CANCELED, the login screen then stays open.
 */
public class PasswordRecoveryActivity extends BaseActivity {

	ViewGroup rootLayout;
	EditText emailField;
	TextView messageText, emailErrorText, sentText;
	Button sendButton;
	View formLayout;

	private RecoveryPasswordTask recoveryTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_password_recovery);

		rootLayout = (ViewGroup) findViewById(R.id.password_recovery_root);
		setupCustomActionBar(getString(R.string.reset_password_title), false, rootLayout, false);

		formLayout = findViewById(R.id.password_recovery_form);
		messageText = (TextView) findViewById(R.id.password_recovery_message);
		messageText.setTypeface(robotoRegular);
		emailField = (EditText) findViewById(R.id.password_recovery_email_field);
		emailField.setTypeface(robotoLight);
		emailErrorText = (TextView) findViewById(R.id.password_recovery_email_error);
		emailErrorText.setTypeface(robotoLight);
		sendButton = (Button) findViewById(R.id.password_recovery_send_button);
		sendButton.setTypeface(robotoMedium);
		sentText = (TextView) findViewById(R.id.password_recovery_sent_text);
		sentText.setTypeface(robotoRegular);

		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
		} else {
			session = (Session) getIntent().getSerializableExtra("extra_session");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Dropped before saving so that the error dialog is not restored with the recreated
		// screen.
		removeDialog(60);
		outState.putSerializable("extra_session", session);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (recoveryTask != null) {
			// Closes the task's dialog as well as cancelling the task, since the task was started
			// with DialogType.NORMAL.
			recoveryTask.cancelDialog();
			recoveryTask.cancel(true);
		}
	}

	public void onSendRecoveryClick(View view) {
		// An invalid email never reaches the server: the error shows and focus returns to the
		// field until a valid address is sent.
		if (EmailValidator.isValidEmail(emailField)) {
			// INVISIBLE keeps the error's space in the layout, so the form does not shift when the
			// error hides.
			emailErrorText.setVisibility(View.INVISIBLE);
			hideKeyboard();
			sendRecovery();
		} else {
			emailErrorText.setText(getString(R.string.error_invalid_email));
			emailErrorText.setVisibility(View.VISIBLE);
			emailField.requestFocus();
		}
	}

	private void sendRecovery() {
		lastTaskName = "mTaskSendEmailPasswordRecoveryUser";
		// When the last call has expired, initApplication runs first, and onTrackingFinished calls
		// this method again.
		if (AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			recoveryTask = new RecoveryPasswordTask(this, DialogType.NORMAL);
			recoveryTask.setCallback(recoveryCallback);
			recoveryTask.execute(AccentStripper.getTrimmedText(emailField));
		}
	}

	private ServiceTaskCallback<RecoveryPasswordResult> recoveryCallback = new ServiceTaskCallback<RecoveryPasswordResult>() {

		@Override
		public void onSuccess(RecoveryPasswordResult result) {
			// Code 0 is only logged; 200 means the mail was sent; any other code, or a null
			// result, shows the generic recovery error.
			if (result != null && result.responseCode == 0) {
				logEvent("RecoveryPassword", "");
			} else if (result != null && result.responseCode == 200) {
				// The mail is on its way: the form gives way to the confirmation.
				formLayout.setVisibility(View.GONE);
				sentText.setVisibility(View.VISIBLE);
			} else {
				dialogMessage = getString(R.string.password_recovery_error);
				showDialog(60);
			}
		}

		@Override
		public void onFail() {
			// A failed call gets its own message, distinct from a server error; any exception from
			// showing the dialog is printed and dropped.
			try {
				dialogMessage = getString(R.string.recovery_no_response);
				showDialog(60);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}
	};

	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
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
		// Hidden first so the keyboard does not stay up over the screen that is returned to.
		hideKeyboard();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("extra_session", session);
		setResult(RESULT_CANCELED, resultIntent);
		finish();
	}

	@Override
	public void onTrackingFinished() {
		// Only this screen's one request is rerun after initApplication; any other task name is
		// ignored.
		if (lastTaskName.equals("mTaskSendEmailPasswordRecoveryUser")) {
			sendRecovery();
		}
	}
}
