/*
 * Lets a user set a new password of at least six characters, typed twice, for the account
 * identified by a hash handed in by the caller. The session and hash come from the launching
 * intent, or from the saved bundle after recreation. A valid entry is sent through
 * ResetUserPasswordTask, unless the last service call has expired, in which case the app is
 * initialised first and the request is retried from onTrackingFinished. The task's callback either
 * shows an invalid-link error or marks the session and returns to HomeActivity.
 */
package com.privodex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privodex.model.Session;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.usermanager.ResetUserPasswordResult;
import com.privodex.services.usermanager.ResetUserPasswordTask;
import com.privodex.utils.AppPreferences;

import unnamed.R;

public class UserResetPasswordActivity extends BaseActivity {

	EditText newPasswordField;
	EditText confirmPasswordField;
	Button resetButton;
	TextView errorText;
	/**
	 * Identifies the account whose password is reset and is sent together with the new password.
	 */
	String userHash;
	ViewGroup toolbarContainer;

	TextView titleLabel;

	TextView firstLabel;
	TextView secondLabel;

	/**
	 * Kept so onDestroy can close the task's dialog and cancel it if the screen goes away
	 * mid-request.
	 */
	private ResetUserPasswordTask resetTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_reset_password);

		toolbarContainer = (ViewGroup) findViewById(R.id.toolbar_reset_password);
		setupCustomActionBar(getString(R.string.reset_password_title), false, toolbarContainer, false);

		Intent i = getIntent();
		// A recreated screen reads session and hash from the bundle that onSaveInstanceState
		// filled under the same keys; a fresh start reads them from the launching intent.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
			userHash = savedInstanceState.getString("user_hash");
		}
		else {
			session = (Session) i.getSerializableExtra("extra_session");
			userHash = i.getStringExtra("user_hash");
		}


		titleLabel = (TextView) findViewById(R.id.tv_info_title);
		newPasswordField = (EditText) findViewById(R.id.et_new_password);
		confirmPasswordField = (EditText) findViewById(R.id.et_confirm_password);
		errorText = (TextView) findViewById(R.id.tv_error);
		resetButton = (Button) findViewById(R.id.btn_reset);
		firstLabel = (TextView) findViewById(R.id.tv_info_1);
		secondLabel = (TextView) findViewById(R.id.tv_info_2);

		firstLabel.setTypeface(robotoRegular);
		secondLabel.setTypeface(robotoRegular);
		titleLabel.setTypeface(robotoRegular);
		newPasswordField.setTypeface(robotoLight);
		confirmPasswordField.setTypeface(robotoLight);
		errorText.setTypeface(robotoLight);
		resetButton.setTypeface(robotoMedium);


		super.initApplicationWithDialog(JSONClient.DialogType.NORMAL);

	}

	@Override
	public void onTrackingFinished(){
		// applyLoginResult sets this name just before it may fall back to initApplication, so a
		// call here with that name set repeats the reset request.
		if(lastTaskName.equals("mUserResetPasswordTask")) {
			applyLoginResult();
		} 
	}

	/**
	 * Example: "abc12" (5 characters) in either field shows the too-short error; "abcdef" and
	 * "abcdeg" pass the length check but show the not-matching error; only two equal entries of
	 * six or more characters reach the request.
	 */
	public void onResetPasswordClick(View v) {
		errorText.setVisibility(View.INVISIBLE);

		if(newPasswordField.getText().toString().length() < 6 || confirmPasswordField.getText().toString().length() < 6) {
			errorText.setText(getString(R.string.error_password_too_short));
			errorText.setVisibility(View.VISIBLE);
		} else if(!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
			errorText.setText(getString(R.string.error_passwords_not_matching));
			errorText.setVisibility(View.VISIBLE);
		} else {
			applyLoginResult();
		}
	}

	private void applyLoginResult() {
		lastTaskName = "mUserResetPasswordTask";
		// On an expired last call nothing is sent here; the app is initialised again and
		// lastTaskName lets onTrackingFinished come back to this method.
		if(AppPreferences.isLastServiceCallExpired(getApplicationContext())) {
			initApplication();
		} else {
			resetTask = new ResetUserPasswordTask(this, JSONClient.DialogType.NORMAL);
			resetTask.setCallback(resetCallback);
			// Arguments go as new password, then user hash; the confirm field is used only for the
			// check in onResetPasswordClick.
			resetTask.execute(newPasswordField.getText().toString(), userHash);
		}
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
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent i) {
		setIntent(i);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dialog before cancelling so no progress window stays tied to a destroyed
		// screen.
		if (resetTask != null) {
			resetTask.cancelDialog();
			resetTask.cancel(true);
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("extra_session", session);
		// Put as a Serializable but read in onCreate with getString, which works because the value
		// is a String.
		outState.putSerializable("user_hash", userHash);
		super.onSaveInstanceState(outState);
	}

	//////////////
	//
	// Override Activity callback methods
	//
	//////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case android.R.id.home:
				// app icon in action bar clicked; go home
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back leads to a new HomeActivity carrying the current session instead of the previous
		// screen; a successful reset also ends here.
		Intent goToHome = new Intent(this, HomeActivity.class);
		goToHome.putExtra("extra_session", session);
		startActivity(goToHome);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	////////////////
	//
	// ServiceTaskCallbacks
	//
	////////////////

	private ServiceTaskCallback<ResetUserPasswordResult> resetCallback = new ServiceTaskCallback<ResetUserPasswordResult>() {

		@Override
		public void onSuccess(ResetUserPasswordResult return_value) {
			handleResult(return_value);
		}

		public void handleResult(ResetUserPasswordResult result) {
			// Any answer but 200 (an unknown or used link is a 400) keeps the user here with the
			// error text; a null result is handled like a success.
			if(result != null && result.responseCode != 200) {
                logEvent("ResetPassword","");
                errorText.setText(getString(R.string.reset_password_link_invalid));
                errorText.setVisibility(View.VISIBLE);
			} else {
                session.setRecentrlyResetPassword(true);
                onBackPressed();
			}
		}

		@Override
		public void onFail() {
			try {
				// A failed request shows dialog 59; an exception from showDialog is printed, not
				// thrown.
				showDialog(59);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRefreshToken() {
			// A token refresh re-runs app initialisation rather than retrying the request
			// directly.
			initApplication();
		}

	};

}
